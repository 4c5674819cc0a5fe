/*
 * Writes a barcode to a file, either as a bitmap (PNG, JPEG, WebP) or as text (SVG, HTML, CSV)
 * produced by a StringFileData. saveToFile is the entry point. It cleans the name, then opens a
 * stream and uri pair: a cache-dir temp file when sharing, or a MediaStore entry in the public
 * Pictures, Downloads or Documents area otherwise. It writes and closes the stream, clears the
 * MediaStore pending flag and removes the entry on failure, then adds exif data for picture types.
 * Each outcome or exception becomes a FileContent carrying a string resource. Integer file type
 * codes drive the extension, MIME type and text-or-bitmap choice.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.KeyValuePair;

public class FileHandler {

    /**
     * Quality values for Bitmap.compress on its 0–100 scale. Every format starts at 100, and only
     * JPEG is lowered from the settings.
     */
    private static final int IMAGE_QUALITY_VERY_HIGH = 100;
    private static final int IMAGE_QUALITY_HIGH = 80;
    private static final int IMAGE_QUALITY_MEDIUM = 60;
    private static final int IMAGE_QUALITY_LOW = 40;

    /**
     * Codes passed as fileType. getFileExt and getMimeType treat unknown codes as PNG, but
     * isTextFile and supportsExifData return false for them, so an unknown code is written as a
     * PNG bitmap without exif.
     */
    public static final int FILE_TYPE_JPG = 1;
    public static final int FILE_TYPE_SVG = 2;
    public static final int FILE_TYPE_HTML5 = 3;
    public static final int FILE_TYPE_WEBP = 4;
    public static final int FILE_TYPE_CSV = 5;

    /**
     * PNG's code is private, so outside callers reach it only through getPrefImageType.
     */
    private static final int FILE_TYPE_PNG = 0;

    /**
     * Picture types are exactly the exif-capable ones (PNG, JPEG, WebP). This picks the Pictures
     * folder and images collection in buildMediaStoreOutputStream, and the "pictures" folder in
     * buildNewFile.
     */
    public static boolean isPictureFile(int fileType) {
        return supportsExifData(fileType);
    }

    // strips characters unsafe for file names, then URL encodes what is left
    private static String getCleanFileName(String fileName, int fileType){
        // Each of these characters is removed outright. For example, "My Code: 1/2" becomes
        // "MyCode12".
        char[] chars = new char[] {'|','\\','?','*','<','\"',':','>','%',' ','+','[',']','/','\'','$','=','\n','\r','\t'};

        // The bound is the array's length of 20, so any character added to chars also needs the
        // bound raised.
        for(int i=0; i < 20; i++) {
            fileName = fileName.replace(String.valueOf(chars[i]), "");
        }

        // drop the % signs the encoder produces
        try {
            // Characters outside URLEncoder's safe set come back as %XX, and dropping the % keeps
            // the hex digits. For example, "a&b" becomes "a%26b", then "a26b".
            fileName = URLEncoder.encode(fileName, "US-ASCII").replace("%", "");
        } catch (UnsupportedEncodingException e) {
            Log.d("**** ERROR ****", e.getMessage());
        }

        // A name stripped to nothing yields just the extension, e.g. ".png".
        return fileName + getFileExt(fileType);
    }

    /**
     * Returns false for a null bitmap, so saveToFile reports an image error instead of writing an
     * empty file.
     */
    private static boolean sendBitmapToStream(Bitmap bmp, OutputStream out, int fileType) {
        if(null == bmp) {
            return false;
        }

        int quality = IMAGE_QUALITY_VERY_HIGH;
        Bitmap.CompressFormat compressType = Bitmap.CompressFormat.PNG;

        if(fileType == FILE_TYPE_JPG){
            compressType = Bitmap.CompressFormat.JPEG;
            // Settings quality 1, 2 and 3 map to 80, 60 and 40. Any other value keeps 100.
            switch (Settings.getInstance().getFileQuality()) {
                case 1:
                    quality = IMAGE_QUALITY_HIGH;
                    break;
                case 2:
                    quality = IMAGE_QUALITY_MEDIUM;
                    break;
                case 3:
                    quality = IMAGE_QUALITY_LOW;
                    break;
                default:
                    break;
            }
        }else if(fileType == FILE_TYPE_WEBP){
            // lossless WebP from Android R on, lossy WebP before
            compressType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                                Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
        }

        // compress returns false when encoding fails, and that becomes saveToFile's isSuccess.
        return bmp.compress(compressType, quality, out);
    }

    public static int getPrefImageType() {
        // Unknown or missing setting strings fall back to PNG. CSV is never returned here.
        switch (Settings.getInstance().getFileType()) {
            case "JPG":
                return FILE_TYPE_JPG;
            case "SVG":
                return FILE_TYPE_SVG;
            case "HTML5":
                return FILE_TYPE_HTML5;
            case "WEBP":
                return FILE_TYPE_WEBP;
            case "PNG":
            default:
                return FILE_TYPE_PNG;
        }
    }

    /**
     * The cleaned name is used for storage, while the FileContent returned on success carries the
     * caller's fileName. data is used only for text types and bmp only for the others.
     */
    public static FileContent saveToFile(Context context, Bitmap bmp, StringFileData data, String exifDescription,
                                         String fileName, boolean isShareOperation, int fileType) {

        // Computed before the try, so it is ready for either storage branch.
        String cleanFileName = getCleanFileName(fileName, fileType);
        KeyValuePair<OutputStream, Uri> streamAndUri = null;

        try {
            boolean isSuccess = false;

            // store in cache folder when sharing else in public documents/picture
            if (isShareOperation) {
                streamAndUri = buildTempFileOutputStream(context, cleanFileName, fileType);
            } else {
                streamAndUri = buildMediaStoreOutputStream(context, cleanFileName, fileType);
            }

            // A null stream leaves isSuccess false, which takes the same cleanup path as a failed
            // write.
            if (null != streamAndUri.getKey()) {
                try {
                    if (isTextFile(fileType)) {
                        // The PrintStream autoflushes. Its return value from writeFileData decides
                        // success.
                        isSuccess = data.writeFileData(new PrintStream(streamAndUri.getKey(), true));
                    } else {
                        isSuccess = sendBitmapToStream(bmp, streamAndUri.getKey(), fileType);
                    }

                    if(isSuccess) {
                        streamAndUri.getKey().flush();
                    }
                } finally {
                    // The stream is closed whether the write succeeded, failed or threw. A close
                    // that throws lands in the IOException handler below.
                    streamAndUri.getKey().close();
                }
            }

            if(!isShareOperation) {
                // this needs to be run no matter what to remove pending flag
                MediaStoreHelper.clearPendingFlagFromMediaStore(context, streamAndUri.getValue());

                // remove the media store entry again when nothing could be written
                if(!isSuccess){
                    MediaStoreHelper.deleteFromMediaStore(context, streamAndUri.getValue());
                }
            }

            if (isSuccess) {
                // only picture formats carry exif data
                if(supportsExifData(fileType)) {
                    // Exif is written after the stream is closed, working on the uri rather than
                    // the stream.
                    ExifHelper.TryWriteExifData(context, streamAndUri.getValue(), exifDescription);
                }

                return new FileContent(fileName, streamAndUri.getValue(),
                        getMimeType(fileType), isShareOperation, R.string.fh_img_saved);
            } else {
                return FileContent.Failed(
                        R.string.fh_img_error);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return FileContent.Failed(
                    R.string.fh_file_read_access_denied);
        } catch (NewFileException | MediaStoreFileException e) {
            e.printStackTrace();
            return FileContent.Failed(
                    R.string.fh_unable_to_create_file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FileContent.Failed(
                    R.string.fh_file_not_found);
        } catch (IOException e) {
            e.printStackTrace();
            // A write or close that failed after the media store entry was made would leave it
            // hidden and partly written, so it is removed.
            if (!isShareOperation && streamAndUri != null) {
                MediaStoreHelper.deleteFromMediaStore(context, streamAndUri.getValue());
            }
            return FileContent.Failed(
                    R.string.fh_file_io_error);
        }
    }

    /**
     * Deletes top-level files in the cache dir whose extension is on this list. It is called from
     * buildNewFile before every new file, so it removes earlier shared files. Failures are only
     * logged.
     */
    public static void clearTempFolder(Context context) {
        try {
            ArrayList<String> extToClean = new ArrayList<>();
            extToClean.add(".jpg");
            extToClean.add(".png");
            extToClean.add(".gif");
            extToClean.add(".htm");
            extToClean.add(".html");
            extToClean.add(".csv");
            extToClean.add(".svg");
            extToClean.add(".webp");

            File tmpFolder = context.getCacheDir();

            if (tmpFolder.exists()) {
                File[] allfiles = tmpFolder.listFiles();

                if (allfiles != null && allfiles.length > 0) {
                    for (File file : allfiles) {
                        // Skips hidden, unreadable or unwritable entries, directories, and names
                        // starting with '.'.
                        if (!file.isHidden() && file.isFile() && file.canWrite() && file.canRead() && file.getName().length() != 0 && file.getName().charAt(0) != '.') {
                            int dotIdx = file.getName().lastIndexOf('.');

                            // dotIdx > 0 rejects names without a dot. For example, "code.PNG"
                            // gives ".png" after lowercasing and is deleted.
                            if(dotIdx > 0) {
                                String seg = file.getName().substring(dotIdx);
                                // A fixed English locale keeps lowercasing independent of the
                                // device language.
                                String ext = seg.toLowerCase(new Locale("en"));

                                if (extToClean.contains(ext)) {
                                    if (file.delete()) {
                                        Log.d("clearTempFolder", "Deleted tmp file " + file.getName());
                                    } else {
                                        Log.d("clearTempFolder", "Unable to delete tmp file " + file.getName() + ", length=" + file.length());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("clearTempFolder", "error " + e.getMessage());
        }
    }

    /**
     * Returns the stream and uri of a MediaStore entry. A null insert raises
     * MediaStoreFileException, and the pending flag it sets on Android 10+ must later be cleared
     * by the caller.
     */
    private static KeyValuePair<OutputStream, Uri> buildMediaStoreOutputStream(Context context, String fileName, int fileType)
            throws MediaStoreFileException, NewFileException, IOException {
        boolean isPictureFile = isPictureFile(fileType);
        String folderType;
        Uri baseUri;

        // Android 10 (SDK 29) Public Download and Pictures folder's can be accessed via MediaStore
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folderType = isPictureFile ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;

            baseUri = isPictureFile ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            // Android 9 (SDK 28) and below
            folderType = isPictureFile ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOCUMENTS;

            baseUri = isPictureFile ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Files.getContentUri("external");
        }

        // When the delete-duplicates setting is on, this app's entries with the same name are
        // removed first, so the lookup below normally finds none and a new entry is inserted. When
        // the setting is off, an existing entry is reused and overwritten.
        MediaStoreHelper.deleteFromMediaStore(context, baseUri, fileName);

        // 0 means no matching entry owned by this app.
        long mediaId = MediaStoreHelper.mediaStoreId(context, baseUri, fileName);

        // Picture types get MEDIA_TYPE_IMAGE. Text types get MEDIA_TYPE_DOCUMENT from Android 11
        // on, and MEDIA_TYPE_NONE before that.
        int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        if(isPictureFile) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
        }

        ContentValues imageAttributes = new ContentValues();
        imageAttributes.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        imageAttributes.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileType));
        // DATE_MODIFIED and DATE_ADDED are in seconds, while DATE_TAKEN below is in milliseconds.
        imageAttributes.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the entry pending while it is written. clearPendingFlagFromMediaStore resets
            // it.
            imageAttributes.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        imageAttributes.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);

        // Location and creation dates are set only for new entries. Updates to an existing entry
        // keep its stored path.
        if(mediaId == 0) {
            imageAttributes.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

            // Build where to store image on API 28 and below
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // buildNewFile creates the empty file in the app's own files area. That path
                // contains the package name, which is what lets MediaStoreHelper's pre-Android-10
                // ownership check recognise the entry later.
                imageAttributes.put(MediaStore.MediaColumns.DATA,
                        buildNewFile(context, fileName, false, isPictureFile).getAbsolutePath());
            } else {
                String folderName = context.getString(R.string.folder_name);
                imageAttributes.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        folderType + File.separator + folderName);

                imageAttributes.put(MediaStore.Images.Media.DATE_TAKEN,
                        System.currentTimeMillis());
            }
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri mediaUri;

        // if the file already exists in media store re-use its ID and update the entry
        if(mediaId == 0) {
            // insert can return null, which leads to the MediaStoreFileException below.
            mediaUri = contentResolver.insert(baseUri, imageAttributes);
        }else{
            mediaUri = ContentUris.withAppendedId(baseUri, mediaId);

            contentResolver.update(mediaUri, imageAttributes, null, null);
        }

        if (null != mediaUri) {
            return new KeyValuePair<>(contentResolver.openOutputStream(mediaUri), mediaUri);
        }

        throw new MediaStoreFileException("Unable to insert Image");
    }

    // create a new temp file
    private static KeyValuePair<OutputStream, Uri> buildTempFileOutputStream(Context context, String filename, int fileType) throws NewFileException, IOException {
        boolean isPictureFile = isPictureFile(fileType);

        // This also clears older temp files, so only the newest shared file remains in the cache
        // dir.
        File file = buildNewFile(context, filename, true, isPictureFile);

        // The uri returned for sharing comes from FileContentHelper. The stream writes to the file
        // directly.
        Uri content = FileContentHelper.getContentUri(context, file, false);

        return new KeyValuePair<>(new FileOutputStream(file), content);
    }

    // create a new file after clearing the temp folder of old content
    private static File buildNewFile(Context context, String fileName, boolean isTempFile, boolean isPictureFile) throws NewFileException, IOException {
        // Runs for media files on older Android as well, not only for temp files.
        clearTempFolder(context);

        File dir;

        if(isTempFile) {
            dir = context.getCacheDir();
        } else {
            // use the app's external files dir when external storage is mounted,
            // otherwise fall back to the app's internal filesDir
            String folderType = isPictureFile ? "pictures" : "documents";

            // Non-temp files go under getExternalFilesDir when external storage is mounted.
            // Otherwise they go in a folder under getFilesDir.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = context.getExternalFilesDir(folderType);
            } else {
                dir = new File(context.getFilesDir(), folderType);
            }
        }

        if (!dir.exists()) {
            // mkdirs failing raises NewFileException, which saveToFile reports as unable to create
            // file.
            if (!dir.mkdirs()) {
                throw new NewFileException("Unable to mkdirs - " + dir.toString());
            }
        }

        File file = new File(dir, fileName);

        if (file.exists()) {
            // If the old file cannot be deleted, it still exists, so creation below is skipped and
            // the existing file is reused.
            if (!file.delete()) {
                Log.i("File#delete", "Unable to delete file " + file.getAbsolutePath());
            }
        }

        if (!file.exists()) {
            // createNewFile returns false only if the file appeared meanwhile, which is treated as
            // a failure.
            if (!file.createNewFile()) {
                throw new NewFileException("Unable to create file - " + file.toString());
            }
        }

        return file;
    }

    /**
     * Unknown types fall through to PNG, matching getMimeType.
     */
    public static String getFileExt(int fileType) {
        switch (fileType) {
            default:
            case FILE_TYPE_PNG:
                return ".png";
            case FILE_TYPE_JPG:
                return ".jpg";
            case FILE_TYPE_CSV:
                return ".csv";
            case FILE_TYPE_SVG:
                return ".svg";
            case FILE_TYPE_HTML5:
                return ".html";
            case FILE_TYPE_WEBP:
                return ".webp";
        }
    }

    /**
     * Used both for the MediaStore MIME_TYPE column and for the FileContent handed back from
     * saveToFile.
     */
    public static String getMimeType(int fileType){
        switch (fileType) {
            default:
            case FILE_TYPE_PNG:
                return "image/png";
            case FILE_TYPE_JPG:
                return "image/jpeg";
            case FILE_TYPE_CSV:
                return "text/csv";
            case FILE_TYPE_SVG:
                return "image/svg+xml";
            case FILE_TYPE_HTML5:
                return "text/html";
            case FILE_TYPE_WEBP:
                return "image/webp";
        }
    }

    /**
     * These three types are written through StringFileData. Everything else goes through
     * sendBitmapToStream.
     */
    public static boolean isTextFile(int fileType){
        switch (fileType){
            case FILE_TYPE_CSV:
            case FILE_TYPE_SVG:
            case FILE_TYPE_HTML5:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unknown codes return false, so they get no exif and count as non-picture files.
     */
    private static boolean supportsExifData(int fileType){
        switch (fileType) {
            case FILE_TYPE_PNG:
            case FILE_TYPE_JPG:
            case FILE_TYPE_WEBP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Thrown by buildNewFile when a folder or file cannot be created.
     */
    public static class NewFileException extends Exception {
        public NewFileException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when inserting the MediaStore entry returns no uri.
     */
    public static class MediaStoreFileException extends Exception {
        public MediaStoreFileException(String msg) {
            super(msg);
        }
    }
}
