package uk.co.norlatix.barcodearchitect;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsHelper {

    // Storage permission request codes
    public static final int REQUEST_STORAGE_EXPORT_LIST = 1;
    /**
     * Distinct codes tell the permission result callback which export asked.
     */
    public static final int REQUEST_STORAGE_EXPORT_SINGLE = 2;
    // Storage Permissions variables
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True only when not sharing and storage permissions are not held.
     */
    public static boolean storagePermissionsNeeded(Activity activity, boolean isSharing, int requestCode) {
        return !isSharing && !hasStoragePermissions(activity, requestCode);
    }

    public static boolean checkPermissionResult(int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the app holds all the requested permissions
     * <p>
     * Any permission not yet granted is requested from the user
     */
    public static boolean hasPermissions(Activity activity, String[] requestedPermissions, int requestCode) {
        // Below API 23 permissions are granted at install time, so there is nothing to check.
        if (!HelperMethods.isAndroidM_Api23_OrAbove()) {
            // we always have permission
            return true;
        } else if (requestedPermissions.length == 0) {
            return true;
        }

        //Cycle through all the permissions we need
        ArrayList<String> unCheckedPermissions = new ArrayList<>();
        for (String eachPermission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(activity, eachPermission) == PackageManager.PERMISSION_DENIED) {
                unCheckedPermissions.add(eachPermission);
            }
        }

        if (unCheckedPermissions.size() == 0) {
            // we now have permission
            return true;
        }

        // Only the missing permissions are requested. The answer arrives later under this request
        // code, so false here means pending or denied.
        ActivityCompat.requestPermissions(activity, unCheckedPermissions.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean hasStoragePermissions(Activity activity, int requestCode) {
        return true;
    }
}
