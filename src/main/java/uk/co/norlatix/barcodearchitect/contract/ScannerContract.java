/*
 * Asks an external scanner app to scan and returns its contents and format name, or null when
 * cancelled or incomplete. The input string picks which package handles the scan intent.
 */
package uk.co.norlatix.barcodearchitect.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ScannerContract extends ActivityResultContract<String, ScannerContractResult> {
    /**
     * The action string is always built from the first package name, while setPackage can route
     * the intent to either package.
     */
    public final static String BS_PACKAGE = "com.google.zxing.client.android";
    public final static String BS_PLUS_PACKAGE = "com.srowen.bs.android";

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, String input) {
        // Barcode Scanner to scan for us
        Intent intent = new Intent(BS_PACKAGE + ".SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_128");
        // A null input leaves the package unset, so any app handling the action can answer.
        intent.setPackage(input);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    @Nullable
    @Override
    public ScannerContractResult parseResult(int resultCode, @Nullable Intent intent) {
        //sanity
        ScannerContractResult result = null;
        //check any result
        if (resultCode == Activity.RESULT_OK) {
            //sanity
            if (intent != null) {
                //format result
                ScannerContractResult r = new ScannerContractResult(
                        intent.getStringExtra("SCAN_RESULT"),
                        intent.getStringExtra("SCAN_RESULT_FORMAT"));
                //return only if complete
                if (r.contents != null && r.formatName != null) {
                    // A result missing either the text or the format is dropped and null is
                    // returned.
                    result = r;
                }
            }
        }
        //return
        return result;
    }
}
