/*
 * Imports barcodes from raw delimited text into the database. The constructor stores the text and
 * the import options and builds a DataBaseAccess. importData splits the text into lines and has
 * CSVRowFormat decide which columns hold the barcode value, its type and two descriptions. Each
 * line then goes through importDataLine and saveBarcode, which reuse one Barcode object for every
 * row. The saved count and the error string resource id are reset at the start of each importData
 * call and read afterwards through the getters. Lines not consumed when a call ends are written
 * back to the stored text, so a later call carries on from there.
 */
package uk.co.norlatix.barcodearchitect;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;

import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogic;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

public class BatchSaveHelper {
    private final DataBaseAccess mDbHelper;
    /**
     * Text still to import. importData cuts it down to the unprocessed lines, with any header line
     * put back in front, or sets it to "" after a run that reaches the end and imports at least
     * one barcode.
     */
    private String mRawData;
    /**
     * Fallback type id. It replaces a format default of 6, and it is passed as the fallback to
     * Barcode.findType when a type column is read.
     */
    private final int mBarcodeType;
    private final int mCSVFormat;
    private final String mCSVFormatString;
    private final boolean mCalcChkDigitCheck;
    /**
     * Counts barcodes saved during the latest importData call only.
     */
    private int mSaved = 0;
    /**
     * 0 means no error. Otherwise it holds the string resource id of the last failure or
     * cancellation.
     */
    private int mErrorId = 0;

    public BatchSaveHelper(Context context, String data, int barcodeType, String formatString, int csvFormat,
                           boolean calcChkDigitCheck) {
        this.mRawData = data;
        this.mBarcodeType = barcodeType;
        this.mCSVFormat = csvFormat;
        this.mCSVFormatString = formatString;
        this.mCalcChkDigitCheck = calcChkDigitCheck;
        mDbHelper = new DataBaseAccess(context);
    }

    public int getSavedCount() {
        return mSaved;
    }

    public int getErrorMessageId() {
        return mErrorId;
    }

    /**
     * Imports the data, note it saves it as many lines as possible into the database, removing the lines
     * saved as it goes so if it fails mid-way through, it will after being called again carry on at the line
     * it failed at or the first line that wasn't attempted.
     * @param progressCallback callback to check if operation has been cancelled.
     * @return true if able to save the entire data set, false otherwise.
     */
    public boolean importData(ProgressCallback progressCallback) {
        // Reset so the getters describe only this call.
        mSaved = 0;
        mErrorId = 0;
        if (mRawData == null || mRawData.length() == 0) {
            mErrorId = R.string.csv_empty;
            return false;
        }
        // CSVRowFormat only peeks at and reads this list without removing anything, so the header
        // line is still first when it is popped below.
        LinkedList<String> linesList = HelperMethods.splitToLines(mRawData);
        CSVRowFormat csvFormat = new CSVRowFormat(mCSVFormat, mCSVFormatString, linesList);

        char separator;
        String firstLine = "";
        Barcode barcode;
        int imported = 0;
        int lines = linesList.size();

        // The callback returning false means the user cancelled. This check happens before
        // anything is removed from the list.
        if (progressCallback != null && !progressCallback.updateProgress(0, lines)) {
            mErrorId = R.string.csv_canceled;
            return false;
        }

        if (csvFormat.getHasHeaderRow()) {
            // Strip Header line
            firstLine = linesList.pop();
            // A file that holds only a header has no rows to import.
            if (linesList.size() == 0) {
                mErrorId = R.string.csv_empty;
                return false;
            }
        }
        //noinspection ConstantConditions
        if (linesList.peek() != null) separator = HelperMethods.findSeparator(linesList.peek(), '\n');
        else separator = '\n';

        // Now import the data.
        barcode = new Barcode();
        // Set up defaults
        boolean extendedQuietZone = Settings.getInstance().getQuietZone();
        boolean forceLandscape = Settings.getInstance().getLandscapeMode();
        // Text position, landscape and quiet zone are set once here. saveBarcode overwrites only
        // the check digit flag, type, value and descriptions, so these settings carry over to
        // every row.
        barcode.setBarCodeTextPos(0);
        barcode.setEnforceLandscape(forceLandscape);
        barcode.setExtendedQuietZone(extendedQuietZone);

        // update again now file has been preparsed
        if (progressCallback != null && !progressCallback.updateProgress(0, lines)) {
            mErrorId = R.string.csv_canceled;
            return false;
        }

        try {
            // The inner finally closes the database on every exit from the loop, including
            // cancellation.
            mDbHelper.open();
            //----- Add Barcodes -------------------------------------------------
            try {
                // Each line is popped before it is imported. A line that throws is logged and
                // dropped, and it is not written back for a retry.
                while (!linesList.isEmpty()) {
                    try {
                        String line = linesList.pop();
                        int count = importDataLine(barcode, line, csvFormat, separator);
                        imported += count;
                        mSaved += count;
                        // Progress is checked only when imported is a multiple of 10. Because one
                        // line may add several barcodes or none, checks can be skipped or
                        // repeated. For example, going from 9 to 12 never checks at 10, and a
                        // first line that saves nothing checks again at 0.
                        if (progressCallback != null && imported % 10 == 0 && !progressCallback.updateProgress(imported, lines)) {
                            mErrorId = R.string.csv_canceled_mid;
                            // Returning here still runs the outer finally, which writes the unread
                            // lines back into mRawData.
                            return false;
                        }
                    } catch (Exception e) {
                        Log.d("importData", "error importing data : " + e.getMessage());
                    }
                }
            } finally {
                mDbHelper.close();
            }
            //----- Progress Dialog ----------------------------------------------
            if (progressCallback != null) progressCallback.updateProgress(lines, lines);
            // Every line was read but none saved a barcode. mRawData keeps the original text,
            // because the list is empty and the finally does not rebuild it.
            if (imported == 0) {
                // Nothing imported!
                mErrorId = R.string.csv_noimport;
                return false;
            }
            mRawData = "";
            return true;
        } finally {
            // Runs on every exit from the try, including cancellation and a failure to open the
            // database.
            if (linesList.size() > 0) {
                // Rebuild remaining data
                StringBuilder stringBuilder = new StringBuilder();
                // The header is put back so that a later call using the same format still finds it
                // first. firstLine stays "" when the format has no header.
                if (firstLine.length() > 0) {
                    stringBuilder.append(firstLine).append(System.getProperty("line.separator"));
                }
                while (!linesList.isEmpty()) {
                    stringBuilder.append(linesList.pop()).append(System.getProperty("line.separator"));
                }
                mRawData = stringBuilder.toString();
            }
        }
    }

    /**
     * Returns how many barcodes one line saved. In multi-barcode mode every column is a barcode
     * value; otherwise the format's columns give one value, its type and up to two descriptions.
     */
    private int importDataLine(Barcode barcode, String line, CSVRowFormat rowFormat, char separator) {
        if (line == null || line.length() <= 0) return 0;
        int barcodeType;
        int barcodeTypeID = rowFormat.getDefaultBarcodeType();
        // 6 means the format found no type override in its header, so the helper's own type is
        // used.
        if (barcodeTypeID == 6) {
            barcodeTypeID = mBarcodeType;
        }
        String[] columns = HelperMethods.split(line, separator);
        if (rowFormat.getMultiBarcodesPerLine()) {
            int counter = 0;
            for (String c : columns) {
                if (saveBarcode(barcode, HelperMethods.stripQuotes(c), barcodeTypeID, "", "", mCalcChkDigitCheck)) {
                    counter++;
                }
            }
            return counter;
        } else {
            int barcodePosition = rowFormat.getRowBarcode();
            // With no barcode column, or a line too short to reach it, the line saves nothing.
            if (barcodePosition <= -1 || columns.length <= barcodePosition) return 0;
            String barcodeCode = "";
            try {
                barcodeCode = HelperMethods.stripQuotes(columns[barcodePosition]);
            } catch (Exception ignored) {
            }
            // try and grab other information if its available and the column is valid
            barcodeType = rowFormat.getRowBarcodeType();
            // A type column that exists on this line is resolved by name. Without one, the
            // per-file default from above is used.
            if (barcodeType > -1 && columns.length > barcodeType) {
                try {
                    barcodeType = Barcode.findType(HelperMethods.stripQuotes(columns[barcodeType]), mBarcodeType);
                } catch (Exception ignored) {
                    barcodeType = mBarcodeType;
                }
            } else {
                barcodeType = barcodeTypeID;
            }
            // Either description column may be absent (-1) or beyond this line's length, leaving
            // "".
            int titlePosition = rowFormat.getRowDesc1();
            String barcodeTitle = "";
            if (titlePosition > -1 && columns.length > titlePosition) {
                try {
                    barcodeTitle = HelperMethods.stripQuotes(columns[titlePosition]);
                } catch (Exception ignored) {
                }
            }
            titlePosition = rowFormat.getRowDesc2();
            String barcodeTitle2 = "";
            if (titlePosition > -1 && columns.length > titlePosition) {
                try {
                    barcodeTitle2 = HelperMethods.stripQuotes(columns[titlePosition]);
                } catch (Exception ignored) {
                }
            }
            return saveBarcode(barcode, barcodeCode, barcodeType, barcodeTitle, barcodeTitle2, mCalcChkDigitCheck) ? 1 : 0;
        }
    }

    /**
     * Writes one barcode through the shared Barcode object and reports whether addData returned a
     * row id above 0. A blank value is skipped without touching the database.
     */
    private boolean saveBarcode(Barcode barcode, String barcodeVal, int barcodeType, String barcodeTitle, String barcodeTitle2, boolean calcCheckDigit) {
        if (barcodeVal == null || barcodeVal.trim().length() <= 0) {
            return false;
        }
        barcode.setCalcCheckDigit(calcCheckDigit);
        barcode.setBarcodeType(BarcodeLogic.typeIDtoBarcodeType(barcodeType));
        barcode.setBarcode(barcodeVal);
        barcode.setDescription(barcodeTitle);
        barcode.setDescription2(barcodeTitle2);
        // Description type is 0 when both descriptions are empty, and 1 otherwise.
        if (barcodeTitle.length() == 0 && barcodeTitle2.length() == 0) {
            barcode.setDescriptionType(0);
        } else {
            barcode.setDescriptionType(1);
        }

        // Value and descriptions are read back from the Barcode rather than from the arguments,
        // while the raw type id is passed as given.
        return mDbHelper.addData(barcode.getDescription(), barcode.getDescription2(), barcode.getBarcode(),
                barcodeType, barcode.getBarColor(), barcode.getBackgroundColor(), barcode.getBarCodeTextPos(),
                barcode.getDescriptionType()
        ) > 0;
    }

    /**
     * After a partial import this is the text to pass to a new helper, or to keep, so that a retry
     * resumes where this one stopped.
     */
    public String getRemainingLines() {
        return mRawData;
    }
}
