/*
 * Carries a FileContent onward through a FileProvider content Uri, a share intent, the clipboard
 * or the media scanner. The share and copy helpers return a string resource id for the caller to
 * show, and -1 from sharing means no message.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;

public class FileContentHelper {

    public static Uri getContentUri(Context context, File file, boolean checkFileExists) {
        String pkg = context.getApplicationContext().getPackageName();
        // The authority is the package name plus ".provider", which must match the app's declared
        // provider. With checkFileExists set, a missing file yields null instead of a Uri.
        return checkFileExists && !file.exists() ? null : FileProvider.getUriForFile(context, pkg + ".provider", file);
    }

    public static int shareFileWithOtherApps(Activity activity, FileContent file, final String text) {

        Intent intent = new ShareCompat.IntentBuilder(activity)
                .setStream(file.getFile())
                .setType(file.getMimeType())
                .setSubject(file.getDisplayName())
                .setText(text)
                .getIntent()
                .setAction(Intent.ACTION_SEND)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // If no app can handle the intent, nothing starts and the method still returns -1, so
            // the caller shows no message in that case either.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            return R.string.msg_no_social;
        }

        return -1;
    }

    public static int copyToClipBoard(Activity activity, FileContent file, Barcode barcode) {
        try {

            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Without a file Uri, the barcode text is both the clip label and its content.
                // With a Uri, the clip holds that Uri labelled with the barcode text.
                ClipData clip = file.getFile() == null ? ClipData.newPlainText(barcode.getBarcode(), barcode.getBarcode()) :
                        ClipData.newUri(activity.getContentResolver(), barcode.getBarcode(), file.getFile());
                clipboard.setPrimaryClip(clip);
                return R.string.msg_copied;
            }
        } catch (Exception e) {
            return R.string.msg_not_copied;
        }

        // Reached only when the clipboard service is unavailable.
        return R.string.msg_not_copied;
    }

    public static void addFileToMediaScanner(Activity activity, FileContent file) {
        if (file.getFile() == null) return;
        // Temp files are kept out of the media scanner. A FileContent from Failed is skipped too,
        // having both a null Uri and the temp flag set.
        if (file.isTempFile()) return;

        try {

            if (file.getFile() != null) {
                MediaScannerConnection.scanFile(
                        activity,
                        new String[]{
                                file.getFile().toString()
                        }, new String[]{
                                file.getMimeType()
                        }, (path, uri) -> {
                            Log.i("ExternalStorage", "Scanned " + path);
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        });
            }

        } catch (Exception e) {
            Log.e("MediaStore", e.getMessage());
        }
    }

}
