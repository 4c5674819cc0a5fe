/*
 * Holds the outcome of preparing a file for export or sharing: a display name, a content Uri, a
 * MIME type, a temp-file flag and a message resource id for the user. Failed builds an instance
 * with no file, type or name, so getSucceeded reports false while the message id still carries the
 * reason. Only the display name can change after construction.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import android.net.Uri;

public class FileContent {

    private String display_name;
    private final Uri file;
    private final String mime_type;
    private final int popMessageId;
    private final boolean is_temp_file;

    public static FileContent Failed(int popMessageId) {
        return new FileContent(null, null, null, true, popMessageId);
    }

    public FileContent(String display, Uri file, String mime_type, boolean is_temp_file, int popMessageId) {
        this.mime_type = mime_type;
        this.display_name = display;
        this.file = file;
        this.popMessageId = popMessageId;
        this.is_temp_file = is_temp_file;
    }

    public boolean getSucceeded() {
        // Success needs all three of file, type and name to be non-null; the message id and temp
        // flag play no part.
        return this.file != null && this.mime_type != null && this.display_name != null;
    }

    public boolean isTempFile() { return this.is_temp_file; }

    public String getMimeType() {
        return this.mime_type;
    }

    public Uri getFile() {
        return this.file;
    }

    public int getPopMessageId() {
        return this.popMessageId;
    }

    public String getDisplayName() {
        return this.display_name;
    }

    public void setDisplayName(String display) {
        this.display_name = display;
    }
}
