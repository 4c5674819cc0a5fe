/*
 * Builds the same intent as the fullscreen contract, with format, text, title, id and flags, but
 * targets the edit activity; the result is still none.
 */
package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import uk.co.norlatix.barcodearchitect.activity.BarcodeEditActivity;

public class EditBarcodeContract extends FullScreenBarcodeContract {
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull BarcodeContractArgs args) {
        return setUpIntent(context, args, BarcodeEditActivity.class);
    }
}
