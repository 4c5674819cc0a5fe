/*
 * Base for screens that launch a barcode scanner and receive the scanned result through
 * ScannerContract. The launcher is registered in onCreate, so subclasses must call super.onCreate
 * before openScannerIntent can work. Results arrive in onCloseScan, which does nothing here and is
 * meant to be overridden.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.contract.ScannerContract;
import uk.co.norlatix.barcodearchitect.contract.ScannerContractResult;

public class BarcodeScanableActivity extends BaseActivity {
    private ActivityResultLauncher<String> scannerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate is required, because launchers cannot be registered after the
        // activity has started.
        scannerLauncher = registerForActivityResult(new ScannerContract(), this::onCloseScan);
    }

    /**
     * Try find the barcode scanner package
     */
    private String getScannerPackage() {
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
        scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager manager = getPackageManager();
        ArrayList<String> possible = new ArrayList<>();
        possible.add("com.google.zxing.client.android");
        possible.add("com.srowen.bs.android");
        possible.add("com.srowen.bs.android.simple");
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> pkgAppsList = manager.queryIntentActivities(scanIntent, flags);
        if (pkgAppsList != null) {
            for (ResolveInfo info : pkgAppsList) {
                String pkgName = info.activityInfo.packageName;
                if (possible.contains(pkgName)) {
                    return pkgName;
                }
            }
        }
        return null;
    }

    void onCloseScan(ScannerContractResult result) {
        // Override me
    }

    /**
     * Handle the request to scan
     */
    void openScannerIntent() {
        try {
            // The contract needs no input, so the launcher is started with null.
            scannerLauncher.launch(null);
        } catch (Exception anfe) {
            popMessage(R.string.no_scanner);
        }
    }

    ArrayList<String> getSupportedBarcodeTypes() {
        // A new list is built on each call, so a caller that changes it does not affect other
        // callers.
        ArrayList<String> supportedBarcodeFormats = new ArrayList<>();
        supportedBarcodeFormats.add("UPC_A");
        supportedBarcodeFormats.add("UPC_E");
        supportedBarcodeFormats.add("EAN_8");
        supportedBarcodeFormats.add("EAN_13");
        supportedBarcodeFormats.add("CODE_39");
        supportedBarcodeFormats.add("CODE_128");
        return supportedBarcodeFormats;
    }

    /**
     * A scanner is always assumed to be available
     */
    protected boolean hasScannerPackage() {
        return true;
    }
}
