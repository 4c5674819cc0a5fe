/*
 * Contract for text output: writes content to the stream and reports success.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import java.io.PrintStream;

public interface StringFileData {
    boolean writeFileData(PrintStream fOut);
}
