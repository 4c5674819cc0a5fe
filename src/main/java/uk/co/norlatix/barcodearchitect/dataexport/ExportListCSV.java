package uk.co.norlatix.barcodearchitect.dataexport;

import android.database.Cursor;
import android.graphics.Bitmap;

import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.fileIo.FileHandler;

/**
 * Every field is double-quoted, and row columns follow the header order: Barcode, Type,
 * Description, optional Description 2, Date.
 */
public class ExportListCSV extends ExportListBase
{
    public ExportListCSV(Cursor cursor, Boolean showImages,
                         ProgressCallback sender)
    {
        super(cursor, showImages, sender);
    }

    /*
    * Wraps the string b in quotes and escapes any existing quotes inside
    * the string
    */
    private String quoteString (String b)
    {
        //If a double quote " is found in the string, it should be escaped by
        //placing another double quote before it. In order to get one double
        //quote in the output, two double quotes must be added
        b = b.replace("\"", "\"\"");

        // For example, the text say "hi" becomes "say ""hi""".
        return "\"" + b + "\"";
    }

    @Override
    protected String getRow(Barcode barcode, Bitmap bmp)
    {
        StringBuilder data = new StringBuilder();
        data.append(quoteString(barcode.getBarcode()));
        data.append(',');
        data.append(quoteString(barcode.getSymbol()));
        data.append(',');
        data.append(quoteString(barcode.getDescription()));

        Settings settings = Settings.getInstance();
        // The setting is read again for every row, and the header reads the same setting. A change
        // during an export would leave rows with a different column count from the header.
        if (settings.getShowDesc2())
        {
            data.append(',');
            data.append(quoteString(barcode.getDescription2()));
        }

        data.append(',');
        data.append(quoteString(barcode.getLastChanged()));

        // Each row ends with the platform line separator.
        return data.toString() + System.getProperty("line.separator");
    }

    @Override
    protected String getHeader()
    {
        StringBuilder data = new StringBuilder();
        data.append(quoteString("Barcode"));
        data.append(',');
        data.append(quoteString("Type"));
        data.append(',');
        data.append(quoteString("Description"));

        Settings settings = Settings.getInstance();
        if (settings.getShowDesc2())
        {
            data.append(',');
            data.append(quoteString("Description 2"));
        }

        data.append(',');
        data.append(quoteString("Date"));

        return data.toString() + System.getProperty("line.separator");
    }

    @Override
    protected String getFooter()
    {
        // CSV has no trailer.
        return "";
    }
	
	@Override
    public int getFileTypeId()
    {
        return FileHandler.FILE_TYPE_CSV;
    }

}
