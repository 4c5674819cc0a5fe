package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.norlatix.barcodearchitect.activity.FullscreenActivity;

/**
 * Starts the fullscreen barcode viewer for a barcode id
 * with optional override content.
 */
public class FullScreenBarcodeContract extends ActivityResultContract<BarcodeContractArgs, Void> {
    /**
     * Cuts text to its first 200 characters to keep intent extras short; null passes through. A
     * 250-character text arrives as characters 0 to 199.
     */
    private String limitText(String text) {
        //check limiter
        if (text != null && text.length() > 200) {
            //truncate too long barcode through intent
            text = text.substring(0, 200);
        }
        return text;
    }

    /**
     * Shared with EditBarcodeContract. Each optional field becomes an extra only when set, so the
     * receiver can tell an absent value from an empty one.
     */
    protected <T> Intent setUpIntent(Context context, @NonNull BarcodeContractArgs args, Class<T> targetClass) {
        //start up target activity
        Intent intent = new Intent(context, targetClass);

        //check for changes
        if (args.format != null) {
            // The format is passed untruncated; only the text and title go through limitText.
            intent.putExtra("uk.co.norlatix.barcodearchitect.intent.extra.FORMAT", args.format);
        }

        if (args.text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, limitText(args.text));
        }

        if (args.title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, limitText(args.title));
        }

        //will not convert barcodes with no value
        if (args.rowId > 0) {
            //yes used deliberately to pass only id not filter data
            intent.putExtra("_id", args.rowId);
        }
        //override generic link parsing
        intent.putExtra("BCA_CUSTOM_INTENT", args.getHasCustomContent());
        //keep the activity out of the history stack
        if (args.clearActivity) {
            //this is important or you will stack up a whole list of stuff
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        // setFlags replaces any flags already on the intent, so this is the full flag set when
        // clearActivity is true.
        return intent;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull BarcodeContractArgs args) {
        return setUpIntent(context, args, FullscreenActivity.class);
    }

    @Override
    public Void parseResult(int resultCode, @Nullable Intent intent) {
        //always null theres is no state
        return null;
    }
}
