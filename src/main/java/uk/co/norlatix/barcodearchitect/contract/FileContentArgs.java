/*
 * Mime filter for the file picker: a broad text root type plus three specific text types sent as
 * extra mime types.
 */
package uk.co.norlatix.barcodearchitect.contract;

import java.util.ArrayList;

public class FileContentArgs {
    public final String rootMimeType;
    public final ArrayList<String> extraMimeTypes = new ArrayList<>();

    public FileContentArgs() {
        this.rootMimeType = "text/*";
        this.extraMimeTypes.add("text/csv");
        this.extraMimeTypes.add("text/plain");
        this.extraMimeTypes.add("text/comma-separated-values");
    }
}
