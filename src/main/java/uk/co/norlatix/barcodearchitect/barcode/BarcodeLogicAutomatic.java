/*
 * Picks a barcode format for given contents by trying a list of concrete format handlers in turn.
 * Validation, type lookup, symbol naming and painting all go to the first handler whose
 * constraints and validation both accept the contents. init must run first to fill that list;
 * before it, every query falls to its no-match answer. Handlers are tried in BarcodeType
 * declaration order, so when contents suit several formats the earliest type wins. Painting shares
 * pen settings both ways with the chosen handler.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Rect;

import java.util.ArrayList;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;

public class BarcodeLogicAutomatic extends BarcodeLogic {

    /** Automatically detect the type of barcode being processed.  This class does not represents an
     *  actual barcode format and is used in cases where a barcode format must be automatically
     *  detected. */

    // --- VARIABLES --------------------------------------------------------------------------------

    private ArrayList<BarcodeLogic> mBarcodeSymbols;

    // --- CONSTRUCTOR ------------------------------------------------------------------------------

    public BarcodeLogicAutomatic(BarcodeType barcodeType) { super(barcodeType); }

    // --- METHODS ----------------------------------------------------------------------------------

    @Override
    protected void init() {
        super.init();

        // Load an instance of every supported symbol option
        mBarcodeSymbols = new ArrayList<>();
        // Builds one handler per BarcodeType except this object's own type. Anything the factory
        // returns as an automatic handler is also skipped, so the list holds only concrete
        // formats. List order, and so match priority, follows BarcodeType declaration order.
        for (BarcodeType type:BarcodeType.values()) {
            if (mBarcodeType != type) {
                BarcodeLogic symbol = BarcodeLogicFactory.build(type);
                if (!(symbol instanceof  BarcodeLogicAutomatic)) mBarcodeSymbols.add(symbol);
            }
        }
    }

    @Override
    public boolean isValidChar(char chr) {

        // Checks to see if the provided character would be valid in any barcode implementation
        boolean result = false;

        if (mBarcodeSymbols != null) {


            // Returns true as soon as any handler accepts the character. When none do, mLastError
            // holds the last handler's error, and an empty or null list gives false.
            for (BarcodeLogic barcodeLogic: mBarcodeSymbols) {
                result = barcodeLogic.isValidChar(chr);
                if (result) {
                    return result;
                } else {
                    mLastError = barcodeLogic.mLastError;
                }
            }
        }
        return result;
    }

    /**
     * Always true, so no constraint ever stops automatic detection from being tried.
     */
    @Override
    public boolean validConstraints(String contents) { return true; }

    @Override
    public boolean validBarcode(String contents, boolean displayErrMsgs) {
        boolean result = false;
        if (mBarcodeSymbols != null) {
            for (BarcodeLogic barcodeLogic: mBarcodeSymbols) {
                // Handlers whose constraints reject the contents are skipped without touching
                // mLastError, so the error kept is from the last handler that passed constraints
                // but failed validation.
                if (barcodeLogic.validConstraints(contents)) {
                    result = barcodeLogic.validBarcode(contents, displayErrMsgs);
                    if (result) {
                        return result;
                    } else {
                        mLastError = barcodeLogic.mLastError;
                    }
                }
            }
        }
        return result;
    }

    public BarcodeType getBarcodeType(String contents, boolean displayErrMsgs) {
        if (mBarcodeSymbols != null) {
            for (BarcodeLogic barcodeLogic: mBarcodeSymbols) {
                if (barcodeLogic.validConstraints(contents) && barcodeLogic.validBarcode(contents, displayErrMsgs)) return barcodeLogic.getBarcodeType();
            }
        }
        // No handler matched, so this object's own type is returned.
        return getBarcodeType();             // Unknown
    }

    @Override
    protected int paintBarcode(CanvasWrapper canvasWrapper, Barcode barcode, Rect bounds, boolean draw) {

        // Paint the barcode on the provided canvas in the specified destination position
        if (mBarcodeSymbols != null) {
            for (BarcodeLogic barcodeLogic: mBarcodeSymbols) {
                if (barcodeLogic.validConstraints(barcode.getBarcode())) {
                    if (barcodeLogic.validBarcode(barcode.getBarcode(), true)) {
                        // The delegate paints with this object's paint and pen size, and both are
                        // copied back so any change it makes persists here.
                        barcodeLogic.mPaint.set(mPaint);
                        barcodeLogic.PEN_SIZE = this.PEN_SIZE;
                        int result = barcodeLogic.paintBarcode(canvasWrapper, barcode, bounds, draw);
                        mPaint.set(barcodeLogic.mPaint);
                        this.PEN_SIZE = barcodeLogic.PEN_SIZE;
                        return result;
                    }
                }
            }
        }
        // Reached when the list is null or no handler validates the contents; a width of zero is
        // returned.
        mLastError = "Unable to determine barcode type";
        return 0;
    }

    @Override
    public int calcCheckDigit(String code) { return -1; }

    @Override
    protected String getSymbol(Barcode barcode) {

        if (mBarcodeSymbols != null) {
            for (BarcodeLogic barcodeLogic: mBarcodeSymbols) {
                if (barcodeLogic.validConstraints(barcode.getBarcode())) {
                    if (barcodeLogic.validBarcode(barcode.getBarcode(), true)) return barcodeLogic.getSymbol(barcode);
                }
            }
        }
        return "UNKNOWN";
    }
}
