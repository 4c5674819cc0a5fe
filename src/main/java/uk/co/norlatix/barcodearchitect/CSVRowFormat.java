/*
 * Works out which columns of delimited barcode data hold the barcode value, its type and two
 * descriptions, and can write a row back in that layout. The constructor's format number chooses
 * the method. 0 reads column names from the data's first line, 1 guesses from the values in up to
 * five lines, 2 treats every column as a barcode, and any other number reads names from the
 * supplied header format. Absent columns are -1, and the barcode column defaults to 0.
 * BatchSaveHelper reads these indexes through the getters and splits each row with the same
 * separator detection.
 */
package uk.co.norlatix.barcodearchitect;

import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogic;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogicAutomatic;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogicFactory;

public class CSVRowFormat {
    private final int mCSVFormat;
    /**
     * Starts at 0, so the first column is taken as the barcode when nothing else claims that role.
     */
    private int mRowBarcode = 0;
    private int mRowBarcodeType = -1;
    private int mRowDesc1 = -1;
    private int mRowDesc2 = -1;
    private boolean mMultiBarcodePerLine = false;
    private String mHeaderFormat;
    /**
     * 6 marks "no override". autoDetect replaces it with the first result other than 6 that
     * Barcode.findType gives for a header cell.
     */
    private int mOverrideBarcodeType = 6;

    public CSVRowFormat(int csvFormat, String headerFormat, String rawData) {
        this(csvFormat, headerFormat, HelperMethods.splitToLines(rawData));
    }

    /**
     * mHeaderFormat is stored before checkFormat because formats above 2 read it. Format 0
     * replaces it with the first line, and format 2 clears it.
     */
    public CSVRowFormat(int csvFormat, String headerFormat, LinkedList<String> linesList) {
        mCSVFormat = csvFormat;
        mHeaderFormat = headerFormat;
        checkFormat(linesList);
    }

    /**
     * Builds a row of columns 0 to the highest assigned index, leaving unassigned columns empty.
     * For example, barcode 0, description 2, and type and description 2 both -1 give span 2 and
     * "code,,title" with a comma delimiter. The if-else order means that if two roles share a
     * column, only the first is written.
     */
    public String getCSVDataRow(String barcodeString, String barcodeType, String title, String title2, char delimiter) {
        if (mMultiBarcodePerLine) {
            return barcodeString;
        }
        int span = Math.max(Math.max(mRowBarcode, mRowBarcodeType), Math.max(mRowDesc1, mRowDesc2));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i <= span; i++) {
            if (i != 0) {
                result.append(delimiter);
            }
            if (i == mRowBarcode) {
                result.append(barcodeString);
            } else if (i == mRowBarcodeType) {
                result.append(barcodeType);
            } else if (i == mRowDesc1) {
                result.append(title);
            } else if (i == mRowDesc2) {
                result.append(title2);
            }
        }
        return result.toString();
    }

    private void checkFormat(LinkedList<String> linesList) {
        if (mCSVFormat == 0) {  // First line is the header
            if (linesList != null && linesList.size() > 0) {
                String headerLine = linesList.peek();
                // An empty first line falls back to "Description,Type". That gives description 1
                // at 0 and type at 1, and then the reconciling step drops description 1 because it
                // clashes with the default barcode column 0.
                if (headerLine == null || headerLine.length() == 0) {
                    headerLine = "Description,Type";
                }
                autoDetect(headerLine);
                // Kept so that getHeaderRow writes the same header back out.
                mHeaderFormat = headerLine;
            }
        } else if (mCSVFormat == 1) { // Detect columns from the data
            if (linesList != null && linesList.size() > 0) {
                autoDetectFirst5(linesList);
            }
        } else if (mCSVFormat == 2) { // Multiple barcodes per line
            mMultiBarcodePerLine = true;
            mHeaderFormat = "";
        } else { // Columns taken from the given header format
            autoDetect(mHeaderFormat);
            Log.d("CSVRowFormat", "mHeaderFormat=" + mHeaderFormat);
        }
    }

    private void autoDetectFirst5(LinkedList<String> linesList) {
        if (linesList == null || linesList.size() == 0) return;

        String headLine = linesList.get(0);
        // The delimiter is taken from the first line only, with ',' as the default.
        char delim = HelperMethods.findSeparator(headLine, ',');
        String[] parts;
        int lineCounter;
        int colCounter;
        int maxLinesToCheck;

        BarcodeLogicAutomatic bl = (BarcodeLogicAutomatic) BarcodeLogicFactory.build(BarcodeLogic.BarcodeType.Automatic);
        // Up to five lines are checked, and each line can refine the column guesses made by
        // earlier ones.
        maxLinesToCheck = Math.min(5, linesList.size());
        BarcodeLogic.BarcodeType type;
        int tmpRowBarcode = -1;
        int tmpRowBarcodeType = -1;
        int tmpRowDesc1 = -1;
        int tmpRowDesc2 = -1;
        int minAvailableDescriptionRow = -1;
        for (lineCounter = 0; lineCounter < maxLinesToCheck; lineCounter++) {
            parts = HelperMethods.split(linesList.get(lineCounter), delim);
            for (colCounter = 0; colCounter < parts.length; colCounter++) {
                String part = HelperMethods.stripQuotes(parts[colCounter]);
                // Check for a recognised barcode value
                type = bl.getBarcodeType(part, true);
                // A value recognised as one of these numeric barcode kinds takes the barcode
                // column unconditionally, so a later match in another column moves it.
                if (type == BarcodeLogic.BarcodeType.EAN ||
                        type == BarcodeLogic.BarcodeType.ISBN ||
                        type == BarcodeLogic.BarcodeType.ITF ||
                        type == BarcodeLogic.BarcodeType.UPCA ||
                        type == BarcodeLogic.BarcodeType.UPCE ||
                        type == BarcodeLogic.BarcodeType.MSI) {
                    tmpRowBarcode = colCounter;
                    continue;
                }
                // Check for Barcode Type
                if (Barcode.findType(part, -1) != -1 && (tmpRowBarcodeType == -1 || tmpRowBarcodeType == colCounter)) {
                    tmpRowBarcodeType = colCounter;
                    continue;
                }
                // Any value not empty
                if (type != BarcodeLogic.BarcodeType.Automatic && (tmpRowBarcode == -1 || tmpRowBarcode == colCounter)) {
                    tmpRowBarcode = colCounter;
                    continue;
                }
                // Remaining cells fill description 1 first, then description 2, but only to the
                // right of description 1.
                if (tmpRowDesc1 == -1 || tmpRowDesc1 == colCounter) {
                    tmpRowDesc1 = colCounter;
                    continue;
                }
                if (colCounter > tmpRowDesc1 && tmpRowDesc1 != -1) {
                    if (tmpRowDesc2 == -1 || tmpRowDesc2 == colCounter) {
                        tmpRowDesc2 = colCounter;
                        continue;
                    }
                }
                // Track the first unknown column
                if (tmpRowBarcode != colCounter && tmpRowBarcodeType != colCounter && tmpRowDesc1 != colCounter && tmpRowDesc2 != colCounter) {
                    if (minAvailableDescriptionRow == -1) minAvailableDescriptionRow = colCounter;
                }
            }
            // When no barcode column has been found, the first unclaimed column is used; it stays
            // -1 if there is none.
            if (tmpRowBarcode == -1) tmpRowBarcode = minAvailableDescriptionRow;
            // update locations
            mRowBarcode = tmpRowBarcode;
            mRowBarcodeType = tmpRowBarcodeType;
            mRowDesc1 = tmpRowDesc1;
            mRowDesc2 = tmpRowDesc2;
        }
    }

    /**
     * Maps header names to columns by keyword. The order of the tests decides clashes: "DESC 2"
     * and "TITLE 2" go to description 2 before the plain "DESC" test runs, and "Barcode Type"
     * contains "TYPE", so it becomes the type column before "BARCODE" is tested.
     */
    private void autoDetect(String headLine) {
        if (headLine == null || headLine.length() <= 0) return;

        char delim = HelperMethods.findSeparator(headLine, ',');
        String[] parts = HelperMethods.split(headLine, delim);
        String part;

        for (int col = 0; col < parts.length; col++) {
            part = parts[col].trim();
            // A fixed English locale keeps the upper-casing independent of the device language.
            part = part.toUpperCase(new Locale("en"));
            part = HelperMethods.stripQuotes(part);

            // Try and find values
            if (part.contains("DESC") && part.contains("2")) {
                mRowDesc2 = col;
            } else if (part.contains("TITLE") && part.contains("2")) {
                mRowDesc2 = col;
            } else if (part.contains("DESC")) {
                mRowDesc1 = col;
            } else if (part.contains("TITLE")) {
                mRowDesc1 = col;
            } else if (part.contains("TYPE")) {
                mRowBarcodeType = col;
            } else if (part.contains("STYLE")) {
                mRowBarcodeType = col;
            } else if (part.contains("FORMAT")) {
                mRowBarcodeType = col;
            } else if (part.contains("BARCODE")) {
                mRowBarcode = col;
            } else if (part.contains("ID")) {
                mRowBarcode = col;
            } else if (part.contains("ITEM")) {
                mRowBarcode = col;
            } else if (part.contains("CODE")) {
                mRowBarcode = col;
            } else if (part.contains("SCAN")) {
                mRowBarcode = col;
            } else if (part.contains("EAN")) {  //includes "EAN" and "EAN13"
                mRowBarcode = col;
            } else if (part.contains("JAN")) {  //includes "JAN" and "JAN13"
                mRowBarcode = col;
            } else if (part.contains("UPC")) {   //includes "UPC", "UPCE" and "UPC-E", "UPCA" and "UPC-A"
                mRowBarcode = col;
            } else if (part.contains("MSI")) {
                mRowBarcode = col;
            } else if (part.contains("ISBN")) {
                mRowBarcode = col;
            } else if (part.contains("ITF")) {
                mRowBarcode = col;
            }
            // Save the Barcode Type override
            if (mOverrideBarcodeType == 6) {
                mOverrideBarcodeType = Barcode.findType(part, 6);
            }
        }
        // Reconcile column positions
        if (mRowBarcode == mRowBarcodeType) mRowBarcodeType = -1;
        if (mRowBarcode == mRowDesc1) mRowDesc1 = -1;
        if (mRowBarcode == mRowDesc2) mRowDesc2 = -1;
        if (mRowBarcodeType == mRowDesc1) mRowDesc1 = -1;
        if (mRowBarcodeType == mRowDesc2) mRowDesc2 = -1;
        if (mRowDesc1 == mRowDesc2) mRowDesc2 = -1;
    }

    /**
     * Returns 6 when no header cell named a type.
     */
    public int getDefaultBarcodeType() {
        return mOverrideBarcodeType;
    }

    public int getRowBarcode() {
        return mRowBarcode;
    }

    public int getRowBarcodeType() {
        return mRowBarcodeType;
    }

    public int getRowDesc1() {
        return mRowDesc1;
    }

    public int getRowDesc2() {
        return mRowDesc2;
    }

    public boolean getMultiBarcodesPerLine() {
        return mMultiBarcodePerLine;
    }

    /**
     * Returns "" when there is no header; otherwise the header plus the line separator, ready to
     * write before the data rows.
     */
    public String getHeaderRow() {
        if (mHeaderFormat == null || mHeaderFormat.length() == 0) {
            return "";
        }
        return mHeaderFormat + System.getProperty("line.separator");
    }

    /**
     * Only format 0 treats the first data line as a header to skip.
     */
    public boolean getHasHeaderRow() {
        return mCSVFormat == 0;
    }

}
