/*
 * Reuses the EAN drawing and check-digit rules but accepts only 13-digit values.
 */
package uk.co.norlatix.barcodearchitect.barcode;

public class BarcodeLogicISBN extends BarcodeLogicEAN {

    public BarcodeLogicISBN(BarcodeType type) {
        super(type);
    }

    @Override
    public boolean validBarcode(String value, boolean exportValidation) {
        if (value.length() != 13) {
            mLastError = "ISBN barcodes must\nbe 13 digits long";
            return false;
        }

        // exportValidation is passed as false, so the 10, 15 and 18 digit export forms are never
        // accepted for ISBN.
        return super.validBarcode(value, false);
    }

    @Override
    public boolean validConstraints(String value) {
        return (value.length() == 13 && super.validConstraints(value));
    }

    @Override
    protected String getSymbol(Barcode barcode) {
        return "ISBN";
    }
}
