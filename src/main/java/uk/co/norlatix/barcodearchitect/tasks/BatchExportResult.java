/*
 * Export output: saved file content plus menuId copied from args.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import uk.co.norlatix.barcodearchitect.fileIo.FileContent;

public class BatchExportResult {
    public FileContent fileContent;
    public int menuId;
}
