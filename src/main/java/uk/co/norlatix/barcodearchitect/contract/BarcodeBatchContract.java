/*
 * Launches the batch activity; the optional share text travels not in the intent but through the
 * static holder in BarcodeBatchData, set before the intent is returned, and result parsing yields
 * nothing.
 */
package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.norlatix.barcodearchitect.activity.BarcodeBatchActivity;

public class BarcodeBatchContract extends ActivityResultContract<BarcodeBatchContractArgs, Void> {
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @Nullable BarcodeBatchContractArgs input) {
        //start up batch activity
        Intent intent = new Intent(context, BarcodeBatchActivity.class);
        //store share data if passed
        if (input != null && input.shareData != null) {
            //hold stack data
            BarcodeBatchData.setData(input.shareData);
        }
        // When the input or its text is null the holder is not touched, so it keeps whatever it
        // held before.
        return intent;
    }

    @Override
    public Void parseResult(int resultCode, @Nullable Intent intent) {
     return null;
    }
}
