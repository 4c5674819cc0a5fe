/*
 * Finds, reuses and deletes MediaStore rows for files FileHandler writes. mediaStoreLookUp is the
 * shared query: it selects rows by display name, newest first, keeps those this app owns, and
 * passes each to a callback. mediaStoreId and the name-based delete build on it. The other two
 * deletes act on a known id or full uri, and clearPendingFlagFromMediaStore ends a pending write
 * on Android 10+.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.norlatix.barcodearchitect.Settings;

public class MediaStoreHelper {

    private static void mediaStoreLookUp(Context context, Uri baseUri, String fileName, onMediaStoreResult mediaStoreResult) {
        List<String> projectionList = new ArrayList<>();

        projectionList.add(MediaStore.Images.ImageColumns._ID);
        projectionList.add(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        projectionList.add(MediaStore.Images.ImageColumns.MIME_TYPE);
        projectionList.add(MediaStore.Images.ImageColumns.DATA);

        // OWNER_PACKAGE_NAME exists only from Android 10, so older versions check the file path
        // instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            projectionList.add(MediaStore.MediaColumns.OWNER_PACKAGE_NAME);
        }

        String[] projection = projectionList.toArray(new String[0]);

        // A null base uri is replaced with the external images collection before querying.
        baseUri = getContentUri(baseUri);

        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[] { fileName };

        Cursor cursor = context.getContentResolver().query(
                baseUri,
                projection,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
        );

        if(null != cursor) {
            // Closed in finally, so a callback or column lookup that throws still releases it.
            try {
                String packageName = context.getApplicationContext().getPackageName();

                while (cursor.moveToNext()) {
                    String targetName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));

                    // The name is re-checked with an exact Java comparison, case included, before
                    // a row is used.
                    if (!fileName.equals(targetName)) {
                        continue;
                    }

                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

                    // only accept entries owned by this app
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
                        String owner = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.OWNER_PACKAGE_NAME));

                        // A row with a null or empty owner is accepted. Only a different,
                        // non-empty owner is skipped.
                        if(null != owner && !owner.equals("") && !packageName.equals(owner)) {
                            continue;
                        }
                    }else{
                        // Before Android 10, a row is accepted only if its path is null or
                        // contains this app's package name.
                        if(path != null && !path.contains(packageName)){
                            continue;
                        }
                    }

                    long mediaStoreId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

                    // Called once per accepted row, so several same-named entries can each reach
                    // the callback.
                    mediaStoreResult.call(mediaStoreId, path);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private interface onMediaStoreResult {
        void call(long mediaStoreId, String path);
    }

    /**
     * Does nothing unless the delete-duplicates setting is on. Otherwise it deletes every matching
     * row this app owns, one id at a time.
     */
    public static void deleteFromMediaStore(Context context, Uri baseUri, String fileName) {
        if(!Settings.getInstance().getDeleteDuplicateImagesWhenExporting()){
            return;
        }

        baseUri = getContentUri(baseUri);

        Uri finalBaseUri = baseUri;

        mediaStoreLookUp(context, baseUri, fileName, (mediaStoreId, path) -> {
            ContentResolver contentResolver = context.getContentResolver();

            String selection = MediaStore.MediaColumns._ID + " = ?";
            String[] selectionArgs = new String[] { String.valueOf(mediaStoreId) };

            contentResolver.delete(finalBaseUri, selection, selectionArgs);
        });
    }

    public static void deleteFromMediaStore(Context context, Uri baseUri, long mediaStoreId){
        // An id of 0 means none was found and is skipped.
        if(mediaStoreId == 0){
            return;
        }

        baseUri = getContentUri(baseUri);

        ContentResolver contentResolver = context.getContentResolver();

        String selection = MediaStore.MediaColumns._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(mediaStoreId) };

        contentResolver.delete(baseUri, selection, selectionArgs);
    }

    /**
     * Splits a full item uri into its collection uri and numeric id.
     */
    public static void deleteFromMediaStore(Context context, Uri uri) {
        Uri baseUri;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // ContentUris.removeId exists only from Android 10, so older versions use the local
            // removeId.
            baseUri = ContentUris.removeId(uri);
        }else{
            baseUri = removeId(uri);
        }

        deleteFromMediaStore(context, baseUri, ContentUris.parseId(uri));
    }

    /**
     * Rows arrive newest first and each match overwrites the value, so the returned id is the
     * oldest matching entry this app owns. The result is 0 when there is none.
     */
    public static long mediaStoreId(Context context, Uri baseUri, String fileName){
        AtomicReference<Long> mediaStoreId = new AtomicReference<>();

        mediaStoreId.set(0L);

        mediaStoreLookUp(context, baseUri, fileName, (id, path) -> mediaStoreId.set(id));

        return mediaStoreId.get();
    }

    // clears the pending flag set while the entry was being written
    public static void clearPendingFlagFromMediaStore(Context context, Uri mediaUri){
        // IS_PENDING exists only from Android 10, so there is nothing to clear before that.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return;
        }

        if(null == mediaUri){
            return;
        }

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);

            context.getContentResolver().update(mediaUri, contentValues, null, null);
        }catch(Exception e){
            // Failures are printed and swallowed, so the save result is not changed by this step.
            e.printStackTrace();
        }
    }

    private static Uri getContentUri(Uri baseUri){
        // fall back to external images when no base uri is given
        if(null == baseUri){
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return baseUri;
    }

    private static Uri removeId(Uri uri) {
        String idString = uri.getLastPathSegment();
        if (idString == null) {
            // A uri with no path segments is rejected.
            throw new IllegalArgumentException("No path segments to remove");
        }
        // Verify that the final path segment is a number
        Long.parseLong(idString);
        // A non-numeric last segment has already thrown a NumberFormatException at this point.
        List<String> oldSegments = uri.getPathSegments();
        Uri.Builder builder = uri.buildUpon();
        builder.path(null);
        for (int i = 0; i < oldSegments.size() - 1; i++) {
            builder.appendPath(oldSegments.get(i));
        }
        return builder.build();
    }
}
