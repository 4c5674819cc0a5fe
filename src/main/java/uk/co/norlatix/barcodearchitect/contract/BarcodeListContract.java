package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.norlatix.barcodearchitect.activity.BarcodeListActivity;

/**
 * A null input sends BCA_CUSTOM_INTENT as false and sets no flags. setFlags replaces any flags
 * already on the intent rather than adding to them.
 */
public class BarcodeListContract extends ActivityResultContract<CustomContentArgs, Void> {
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @Nullable CustomContentArgs input) {
        //start up barcode list activity
        Intent intent = new Intent(context, BarcodeListActivity.class);
        //override generic link parsing
        intent.putExtra("BCA_CUSTOM_INTENT", input != null && input.getHasCustomContent());
        //keep the activity out of the history stack
        if (input != null && input.clearActivity) {
            //this is important or you will stack up a whole list of stuff
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        return intent;
    }

    /**
     * No result data is read from the returned intent.
     */
    @Override
    public Void parseResult(int resultCode, @Nullable Intent intent) {
        //always null theres is no state
        return null;
    }
}
