/*
 * Inputs read by BatchExportTask: query, export format, sharing, menu id.
 */
package uk.co.norlatix.barcodearchitect.tasks;

public class BatchExportArgs {
    public int exportID;
    public String query;
    public boolean isSharing;
    public int menuId;
}
