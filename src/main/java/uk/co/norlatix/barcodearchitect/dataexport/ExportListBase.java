/*
 * Streams the rows of a database cursor to a print stream as an export file, leaving the text of
 * the header, each row and the footer to subclasses. writeFileData drives the whole pass: it
 * rewinds the cursor if needed, prints the header, turns each row into a BarcodeRecord and then a
 * Barcode, prints the subclass's text for that row, and finally prints the footer. A
 * ProgressCallback, when given, is told the progress at the start, every 15 rows and at the end,
 * and can stop the export by returning false.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.PrintStream;

import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.fileIo.StringFileData;

public abstract class ExportListBase implements StringFileData
{

    private Cursor mCursor;
    protected final boolean mShowImages;
    private final ProgressCallback mSender;

    ExportListBase(Cursor cursor, Boolean showImages, ProgressCallback sender)
    {
        mCursor = cursor;
        mShowImages = showImages;
        mSender = sender;
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }

        super.finalize();
    }

    /**
     * A null sender means progress is not reported and the export is never cancelled; otherwise
     * the callback's answer decides whether to go on.
     */
    private boolean canContinue(int current, int total)
    {
        return mSender == null
                || mSender.updateProgress(current, total);
    }

    @Override
    public boolean writeFileData(PrintStream stream)
    {
        int total = mCursor.getCount();

        if (!canContinue(0, total))
        {
            return false;
        }

        if (mCursor != null)
        {
            // A cursor already read to the end is moved back before its first row, so the loop
            // below starts with that row.
            if (mCursor.isAfterLast())
            {
                mCursor.moveToPosition(-1);
            }

            if (!mCursor.isAfterLast())
            {
                stream.print(getHeader());
                // One 240x160 bitmap is shared by every row as the drawing surface, and the
                // finally block recycles it when the loop ends, including on a write error or an
                // exception.
                Bitmap bmp = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
                try
                {
                    int count = 0;

                    // The same Barcode and record objects are refilled for each row rather than
                    // created anew per row.
                    Barcode currentBarcode = new Barcode();
                    BarcodeRecord record = new BarcodeRecord();

                    while (mCursor.moveToNext())
                    {
                        record.populate(mCursor);
                        currentBarcode.populate(record,false);
                        stream.print(getRow(currentBarcode, bmp));

                        // Only send a callback every 15 records
                        count += 1;
                        if (count % 15 == 0
                                && !canContinue(count, total))
                        {
                            break;
                        }

                        // A write error aborts without writing the footer
                        if (stream.checkError())
                        {
                            return false;
                        }
                    }
                }
                finally
                {
                    bmp.recycle();
                }

                // A cancel from the callback only breaks the loop, so the footer is still printed
                // and true is returned; false comes from a refusal at the start or from a stream
                // error.
                stream.print(getFooter());

                // Final progress report; its answer is ignored.
                canContinue(total, total);
            }
        }

        return true;
    }

    protected abstract String getRow(Barcode barcode, Bitmap bmp);

    protected abstract String getHeader();

    protected abstract String getFooter();
	
	/**
	 * Each subclass returns its own FileHandler file type.
	 */
	public abstract int getFileTypeId();

}
