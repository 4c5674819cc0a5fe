package uk.co.norlatix.barcodearchitect.fileIo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import uk.co.norlatix.barcodearchitect.R;

public class ExifHelper {

    /**
     * Best-effort tagging of a saved image; any error is printed and swallowed so saving the image
     * is never blocked.
     */
    public static void TryWriteExifData(Context context, Uri uri, String description) {

        // Nothing is written below Android N (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // Use try-with-resources to auto close the connection
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw")) {

            final ExifInterface exifData = new ExifInterface(pfd.getFileDescriptor());

            // Store the description data
            exifData.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
            // The user comment is the vanity string, lowercased and trimmed.
            exifData.setAttribute(ExifInterface.TAG_USER_COMMENT, context.getString(R.string.app_vanity).toLowerCase().trim());

            // Store the creator
            exifData.setAttribute(ExifInterface.TAG_SOFTWARE, context.getString(R.string.app_name));

            // Write the attributes back to the file
            exifData.saveAttributes();
        } catch (Exception e) {
            // Failing to write exif data is not fatal
            e.printStackTrace();
        }
    }
}
