/*
 * Picks the barcode logic class for a type. UPCA and UPCE share one class, and any type not listed
 * gets BarcodeLogicAutomatic.
 */
package uk.co.norlatix.barcodearchitect.barcode;

public class BarcodeLogicFactory {

    public static BarcodeLogic build(BarcodeLogic.BarcodeType type) {
        // type must not be null, since switching on a null enum throws.
        switch (type) {
            case Code39: return new BarcodeLogicCode39(type);
            case EAN: return new BarcodeLogicEAN(type);
            case UPCA:
            case UPCE: return new BarcodeLogicUPC(type);
            case ISBN: return new BarcodeLogicISBN(type);
            case Code128: return new BarcodeLogicCode128(type);
            case MSI: return new BarcodeLogicMSI(type);
            case ITF: return new BarcodeLogicInterleaved2of5(type);
            default: return new BarcodeLogicAutomatic(type);
        }
    }

}
