/*
 * Maps an export type number to a list exporter: 0 gives HTML without images, 1 gives HTML with
 * embedded barcode images, and any other number gives CSV without images.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import android.database.Cursor;

import uk.co.norlatix.barcodearchitect.ProgressCallback;

public class ExportFactory
{
    public static ExportListBase build(Cursor results, int typeId,
                                       ProgressCallback sender)
    {
        switch (typeId)
        {
            case 0:
                return new ExportListHTML(results, false, sender);
            case 1:
                return new ExportListHTML(results, true, sender);
            default:
                return new ExportListCSV(results, false, sender);
        }
    }
}
