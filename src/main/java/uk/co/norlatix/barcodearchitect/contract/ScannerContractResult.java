/*
 * Immutable pair of scanned text and format name, both non-null when built by the scanner
 * contract.
 */
package uk.co.norlatix.barcodearchitect.contract;

public class ScannerContractResult {
    public final String contents;
    public final String formatName;

    public ScannerContractResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }
}
