/*
 * Handles three custom intent actions from other apps and closes itself when the screen it starts
 * returns. SHOW stores the intent's text as a temporary barcode row and opens it full screen, OPEN
 * opens the barcode list, and CREATE opens the edit screen with the intent's text, format and
 * title. Every launcher result and every caught failure goes through doClose, which deletes the
 * temporary row if one was made and then finishes. mRowId and mHasTempBarcode are saved in the
 * instance state so that a recreated activity can still delete that row.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.contract.BarcodeContractArgs;
import uk.co.norlatix.barcodearchitect.contract.BarcodeListContract;
import uk.co.norlatix.barcodearchitect.contract.CustomContentArgs;
import uk.co.norlatix.barcodearchitect.contract.EditBarcodeContract;
import uk.co.norlatix.barcodearchitect.contract.FullScreenBarcodeContract;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

@SuppressWarnings("WeakerAccess")

public class CustomIntentHandlerActivity extends FragmentActivity {
    private int mRowId;
    private boolean mHasTempBarcode = false;
    private ActivityResultLauncher<CustomContentArgs> listBarcodesLauncher;
    private ActivityResultLauncher<BarcodeContractArgs> fullScreenBarcodeLauncher;
    private ActivityResultLauncher<BarcodeContractArgs> editBarcodeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_view);
        setTitle(R.string.app_name);

        if (savedInstanceState == null) {
            mRowId = 0;
        } else {
            mRowId = HelperMethods.getRowId(savedInstanceState);
            mHasTempBarcode = savedInstanceState.getBoolean("BCA_TEMP_BARCODE", false);
        }
        // Negative ids are clamped to 0, meaning no row.
        if (mRowId <= 0) {
            mRowId = 0;
        }

        fullScreenBarcodeLauncher = registerForActivityResult(new FullScreenBarcodeContract(),(args)-> doClose());
        editBarcodeLauncher = registerForActivityResult(new EditBarcodeContract(), (arg)-> doClose());
        listBarcodesLauncher = registerForActivityResult(new BarcodeListContract(), (arg)-> doClose());

        // Runs after the launchers are registered, since launching needs them. A recreated
        // activity launched its screen before and now waits for that screen's result.
        if (savedInstanceState == null) checkAppParams();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved together with the temp flag so that cleanUpTmp still works after the activity is
        // recreated.
        outState.putInt("_id",mRowId);
        outState.putBoolean("BCA_TEMP_BARCODE", mHasTempBarcode);
    }

    private void doClose() {
        cleanUpTmp();
        finish();
    }

    private void checkAppParams() {
        try {
            Intent myIntent = getIntent();
            if (myIntent == null) {
                doClose();
                return;
            }
            String action = myIntent.getAction();
            if (action == null) {
                //Invalid Action, leave ungreacefully
                doClose();
                return;
            }

            String form = myIntent.getStringExtra("uk.co.norlatix.barcodearchitect.intent.extra.FORMAT");
            String barcodeText = myIntent.getStringExtra("android.intent.extra.TEXT");
            String title = myIntent.getStringExtra("android.intent.extra.TITLE");
            String format;

            // A missing or empty format becomes AUTO; any other is upper-cased with an English
            // locale so the result does not depend on the device locale, e.g. "code_128" becomes
            // "CODE_128".
            if (form == null || form.length() == 0) {
                format = "AUTO";
            } else {
                format = form.toUpperCase(new Locale("en"));
            }
            switch (action) {
                case "uk.co.norlatix.barcodearchitect.intent.ACTION_SHOW": {
                    // SHOW needs a stored row; if createTmp fails, the activity closes without
                    // launching anything.
                    if (createTmp(barcodeText, format, title)) {
                        BarcodeContractArgs args = new BarcodeContractArgs(mRowId,true);
                        args.text=barcodeText;
                        args.format=format;
                        args.title=title;
                        fullScreenBarcodeLauncher.launch(args);
                    } else {
                        doClose();
                    }
                }
                break;
                case "uk.co.norlatix.barcodearchitect.intent.ACTION_OPEN": {
                    listBarcodesLauncher.launch(CustomContentArgs.WithCustomContent());
                }
                break;
                case "uk.co.norlatix.barcodearchitect.intent.ACTION_CREATE": {
                    // No row is created here; mRowId is always 0 at this point, since this code
                    // runs only on a fresh start.
                    BarcodeContractArgs args = new BarcodeContractArgs(mRowId,true);
                    args.text=barcodeText;
                    args.format=format;
                    args.title=title;
                    editBarcodeLauncher.launch(args);
                }
                break;
                default: {
                    //Invalid Action, leave ungreacefully
                    doClose();
                }
                break;
            }
        } catch (Exception e) {
            // Any error is logged and shown as a toast, and then the activity closes.
            Log.d("checkAppParams", "Error:" + e.toString());
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            //Avoid Crash
            doClose();
        }
    }

    private boolean createTmp(String barcodeText, String format, String title) {
        // Missing or blank text is rejected before anything is stored.
        if (barcodeText == null || barcodeText.trim().length() == 0) {
            doClose();
            return false;
        }
        //Create a barcode so we can display it fullscreen
        Barcode barcode = new Barcode();
        barcode.setBarcode(barcodeText);
        if (title != null && title.length() > 0) {
            barcode.setDescription(title);
            barcode.setDescriptionType(1);
        }
        int barcodeFormat;
        // Maps format names to stored codes; a name not listed gets the same code as AUTO, e.g.
        // "QR" gives 6.
        switch (format) {
            case "EAN":
                barcodeFormat = 0;
                break;
            case "CODE_39":
                barcodeFormat = 1;
                break;
            case "UPCA":
                barcodeFormat = 2;
                break;
            case "UPCE":
                barcodeFormat = 3;
                break;
            case "ISBN":
                barcodeFormat = 4;
                break;
            case "CODE_128":
                barcodeFormat = 5;
                break;
            case "AUTO":
                barcodeFormat = 6;
                break;
            case "MSI":
                barcodeFormat = 7;
                break;
            case "ITF":
                barcodeFormat = 8;
                break;
            default:
                barcodeFormat = 6; //Auto as default
                break;
        }
        DataBaseAccess dbHelper = new DataBaseAccess(this);
        dbHelper.open();
        try {
            // Colours, text position and description type come from a fresh Barcode, so the row
            // holds its defaults plus any title set above.
            int rid = dbHelper.addData(title, "", barcodeText, barcodeFormat, barcode.getBarColor(), barcode.getBackgroundColor(), barcode.getBarCodeTextPos(), barcode.getDescriptionType());
            // Only a positive row id marks a temporary row for cleanup.
            if (rid > 0) {
                mRowId = rid;
                mHasTempBarcode = true;
            } else {
                doClose();
                return false;
            }
        } finally {
            // The helper is closed even if addData throws.
            dbHelper.close();
        }
        return true;
    }

    private void cleanUpTmp() {
        // Runs only when this activity created the row; the flag is cleared after the delete, so a
        // second call does nothing.
        if (mHasTempBarcode && mRowId > 0) {
            try {
                DataBaseAccess dbHelper;
                dbHelper = new DataBaseAccess(this);
                dbHelper.open();
                try {
                    dbHelper.deleteData(mRowId);
                    mHasTempBarcode = false;
                } finally {
                    dbHelper.close();
                }
            } catch (Exception e) {
                // Exceptions from the database work are caught and logged here.
                Log.d("cleanUp", e.getMessage());
            }
        }
    }
}
