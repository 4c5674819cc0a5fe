/*
 * Validates and draws EAN-8 and EAN-13 barcodes, and accepts longer add-on forms for export.
 * calcCheckDigit supplies the weighted check digit used by both validation methods. paintBarcode
 * turns each digit into a seven-module pattern, choosing per position between the right-hand form,
 * its bit-flipped form and its reverse. It then hands that list to drawEancodeEAN, which lays out
 * the guards, digit bars and text labels. The quiet-zone marker characters are fixed from Settings
 * when the object is constructed.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.Settings;

public class BarcodeLogicEAN extends BarcodeLogic {

    /**
     * The '<' and '>' markers are printed beside the bars when text is shown. The constructor
     * swaps both for spaces when the setting is off, so changing Settings later does not affect an
     * existing instance.
     */
    private char mLeftQuietZoneMarker = '<';
    private char mRightQuietZoneMarker = '>';

    public BarcodeLogicEAN(BarcodeType type) {
        super(type);
        if (Settings.getInstance().getShowQuietMarker() == false) {
            this.mLeftQuietZoneMarker = ' ';
            this.mRightQuietZoneMarker = ' ';
        }
    }

    @Override
    boolean validConstraints(String value) {
        // Requires an 8 or 13 digit value whose last digit equals the check digit computed from
        // the rest.
        if (value.length() != 8 && value.length() != 13) {
            return false;
        }
        int check = calcCheckDigit(value.substring(0, value.length() - 1));
        // A -1 from calcCheckDigit, which means non-digit input, never matches a digit, so such
        // values fail.
        return (check >= 0 && value.substring(value.length() - 1).equals(String.valueOf(check)));
    }

    @Override
    public boolean isValidChar(char c) {
        return (c >= 0x30 && c <= 0x39);
    }

    @Override
    public boolean validBarcode(String value, boolean exportValidation) {
        if (exportValidation) {
            // Export allows the 10, 15 and 18 digit forms, which are an 8 or 13 digit code
            // followed by extra digits. On screen only 8 or 13 digits are allowed.
            if (HelperMethods.inArray(value.length(), new int[] {8, 13, 10, 15, 18}) == false) {
                mLastError = "EAN barcodes must be\n8,10,13,15 or 18 digits long";
                return false;
            }
        } else {
            if (value.length() != 8 && value.length() != 13) {
                mLastError = "EAN barcodes must\nbe 8 or 13 digits long";
                return false;
            }
        }

        // The value must pass HelperMethods.tryStrToInt64, and then each character must also be a
        // digit 0-9.
        if (HelperMethods.tryStrToInt64(value) == false) {
            mLastError = "EAN barcodes must be numeric";
            return false;
        }

        for (char c : value.toCharArray()) {
            if (!isValidChar(c)) {
                mLastError = "Unsupported character '" + c + "'\nEAN barcodes must be digits";
                return false;
            }
        }

        String code = value;

        // For the longer export forms only the leading 8 or 13 digits carry a check digit, and the
        // trailing digits are not checked. A 15 digit value, for example, is checked on its first
        // 13.
        if (exportValidation) {
            if (value.length() == 10) {
                code = value.substring(0, 8);
            }
            if (value.length() == 15 || value.length() == 18) {
                code = value.substring(0, 13);
            }
        }

        int check = calcCheckDigit(value.substring(0, code.length() - 1));
        boolean valid = (check >= 0 && code.substring(code.length() - 1).equals(String.valueOf(check)));

        if (valid == false) {
            mLastError = "Invalid check digit,\nthe final digit should be " + check;
        }

        return valid;
    }

    @Override
    public int calcCheckDigit(String code) {
        // Weights run 3, 1, 3, ... starting from the rightmost digit, and the result is the digit
        // that brings the weighted sum up to a multiple of ten. For "9638507": 7×3 + 0 + 5×3 + 8 +
        // 3×3 + 6 + 9×3 = 86, and 10 - 6 = 4.
        int multiplier = 0;
        int total = 0;
        for (int i = code.length() - 1; i >= 0; i--) {
            if (HelperMethods.tryStrToInt(code.charAt(i))) {
                int digit = Integer.parseInt(String.valueOf(code.charAt(i)));
                total += digit * (++multiplier % 2 != 0 ? 3 : 1);
            } else {
                // Any character that fails HelperMethods.tryStrToInt ends the loop and returns -1.
                return -1;
            }
        }
        total = 10 - (total % 10);
        // A sum that is already a multiple of ten gives 10 here, which maps to a check digit of 0.
        return (total != 10) ? total : 0;
    }

    /**
     * Draws one pen-width bar only for '1'. PEN_SIZE is returned for any character, so the caller
     * also moves past spaces.
     */
    private int drawEANLine(CanvasWrapper canvas, char code, int barCodeHeight, int currentX, int top) {
        if (code == '1') {
            drawBar(canvas, currentX, top, barCodeHeight);
        }
        return PEN_SIZE;
    }

    @Override
    protected int paintBarcode(CanvasWrapper canvas, Barcode barcode, Rect drawRect, boolean drawData) {
        Log.d("Barcode", "Painting EAN barcode");

        // Any other length draws nothing and reports zero modules.
        if (HelperMethods.inArray(barcode.getBarcode().length(), new int[] {8, 13, 10, 15, 18}) == false) {
            return 0;
        }

        LinkedHashMap<String, String> parityPatterns = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> eancodeRight = new LinkedHashMap<String, String>();
        ArrayList<String> encodedChars = new ArrayList<String>();

        // Keyed by the first digit of an EAN-13. The first six letters choose L or G for the six
        // left-hand digits, and the last six are always R.
        parityPatterns.put("0", "LLLLLLRRRRRR");
        parityPatterns.put("1", "LLGLGGRRRRRR");
        parityPatterns.put("2", "LLGGLGRRRRRR");
        parityPatterns.put("3", "LLGGGLRRRRRR");
        parityPatterns.put("4", "LGLLGGRRRRRR");
        parityPatterns.put("5", "LGGLLGRRRRRR");
        parityPatterns.put("6", "LGGGLLRRRRRR");
        parityPatterns.put("7", "LGLGLGRRRRRR");
        parityPatterns.put("8", "LGLGGLRRRRRR");
        parityPatterns.put("9", "LGGLGLRRRRRR");

        // These are the right-hand (R) seven-module patterns. The L and G forms are derived from
        // them below rather than stored.
        eancodeRight.put("0", "1110010");
        eancodeRight.put("1", "1100110");
        eancodeRight.put("2", "1101100");
        eancodeRight.put("3", "1000010");
        eancodeRight.put("4", "1011100");
        eancodeRight.put("5", "1001110");
        eancodeRight.put("6", "1010000");
        eancodeRight.put("7", "1000100");
        eancodeRight.put("8", "1001000");
        eancodeRight.put("9", "1110100");

        String parityPattern = parityPatterns.get(String.valueOf(barcode.getBarcode().charAt(0)));
        // Lengths above 8 take the EAN-13 path. There the first digit gets no bars of its own and
        // only selects the parity pattern.
        if (barcode.getBarcode().length() > 8) {
            // EAN 13 Version
            for (int i = 1; i < barcode.getBarcode().length(); i++) {
                String code = eancodeRight.get(String.valueOf(barcode.getBarcode().charAt(i)));
                if (code != null && parityPattern != null) {
                    char encode = 'R';
                    // Positions past the twelve-letter pattern, such as the extra digits of a 15
                    // or 18 digit value, fall back to R.
                    if (i - 1 < parityPattern.length()) {
                        encode = parityPattern.charAt(i - 1);
                    }

                    switch (encode) {
                        case 'G':
                            // G is the R pattern reversed, so "1110010" becomes "0100111".
                            encodedChars.add(new StringBuffer(code).reverse().toString());
                            break;
                        case 'L':
                            // L is the R pattern with every bit flipped, so "1110010" becomes
                            // "0001101".
                            encodedChars.add(inverseString(code));
                            break;
                        default:
                            encodedChars.add(code);
                            break;
                    }
                }
            }
        } else {
            // EAN 8 Version
            for(int i = 0; i < barcode.getBarcode().length(); i++) {
                String code = eancodeRight.get(String.valueOf(barcode.getBarcode().charAt(i)));
                if (code != null) {
                    int actualPos = i + 1;
                    // EAN-8 uses L for its first four digits and R for the last four, with no
                    // parity selection.
                    if (actualPos == 1 || actualPos == 2 || actualPos == 3 || actualPos == 4) {
                        encodedChars.add(inverseString(code));
                    } else {
                        encodedChars.add(code);
                    }
                }
            }
        }

        return drawEancodeEAN(barcode, encodedChars, canvas, drawRect, drawData);
    }

    private int drawEancodeEAN(Barcode barcode, ArrayList<String> encodedChars, CanvasWrapper canvas, Rect drawRect, boolean drawData) {
        int currentX = drawRect.left;
        // Guard bars use fullHeight so they reach down into the text band, while digit bars use
        // the shortened barCodeHeight.
        int fullHeight = drawRect.bottom - drawRect.top;
        int barCodeHeight = fullHeight;
        int moduleCount = 0;
        int textHeight = getTextBounds(barcode.getBarcode()).height();

        // Leave room for the text below the data bars
        if (barcode.getDrawText()) {
            barCodeHeight -= Math.max(PEN_SIZE * 5, textHeight);
        }

        int charIndex = 0;
        // This is the index of the encoded digit after which the centre guard is drawn. For 13
        // digits it is 13/2 - 1 = 5, the sixth encoded digit, because the first digit is not in
        // encodedChars. For EAN-8 it is 8/2 - 1 = 3.
        int halfWayChar = (barcode.getBarcode().length() / 2) - 1;// Zero indexed

        // Draw out the < symbol (quiet zone marker)
        boolean paintedExtra = false;
        if (barcode.getDrawText() && drawData) {
            paintedExtra = true;
            char endMarker = mLeftQuietZoneMarker;

            // An odd length means the first digit has no bars of its own. It is printed in the
            // marker's place, and charIndex skips it so the labels line up with encodedChars.
            if (barcode.getBarcode().length() % 2 != 0) {
                // Has an extra number - on the left hand side (switch to left)
                paintedExtra = false;
                endMarker = barcode.getBarcode().charAt(0);
                charIndex++;
            }

            canvas.drawText(String.valueOf(endMarker), currentX - PEN_SIZE, fullHeight, mPaint, Typeface.MONOSPACE);
            Rect markerDim = getTextBounds(String.valueOf(endMarker));
            // When text is drawn, the bars start after the marker's measured width plus one pen
            // width.
            currentX += markerDim.width() + PEN_SIZE;
        }

        canvas.startGroup("bars");// Matches endGroup
        if (drawData) {
            currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
            currentX += drawEANLine(canvas, '0', fullHeight, currentX, drawRect.top);
            currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
        }
        // Module counts are added whether or not drawData is set, so a measuring pass returns the
        // same total as a drawing pass.
        moduleCount += 6;

        // Draw the bars in two blocks, the left were L and G encoded
        // and the right were the numbers are R.
        for (int strCount = 0; strCount < encodedChars.size(); strCount++) {
            if (barcode.getDrawText() && barcode.getBarcode().length() > charIndex && drawData) {
                // Each digit's label is printed one pen width in from the x where that digit's
                // bars begin.
                canvas.drawText(String.valueOf(barcode.getBarcode().charAt(charIndex)), currentX + PEN_SIZE, fullHeight, mPaint, Typeface.MONOSPACE);
            }

            for(int i = 0; i < encodedChars.get(strCount).length(); i++) {
                currentX += drawEANLine(canvas, encodedChars.get(strCount).charAt(i), barCodeHeight, currentX, drawRect.top);
                moduleCount += 1;
            }

            // The 01010 centre guard goes right after the last left-hand digit, at full height.
            if (strCount == halfWayChar) {
                if (drawData) {
                    currentX += drawEANLine(canvas, '0', fullHeight, currentX, drawRect.top);
                    currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
                    currentX += drawEANLine(canvas, '0', fullHeight, currentX, drawRect.top);
                    currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
                    currentX += drawEANLine(canvas, '0', fullHeight, currentX, drawRect.top);
                }
                moduleCount += 5;
            }

            charIndex++;
        }

        if (drawData) {
            currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
            currentX += drawEANLine(canvas, '0', fullHeight, currentX, drawRect.top);
            currentX += drawEANLine(canvas, '1', fullHeight, currentX, drawRect.top);
        }
        moduleCount += 3;
        canvas.endGroup(mPaint);// Matches startGroup above

        if (barcode.getDrawText() && drawData) {
            char endMarker = mRightQuietZoneMarker;

            // For even lengths above 8, the last digit is printed in place of the right marker.
            if (paintedExtra && barcode.getBarcode().length() > 8) {
                endMarker = barcode.getBarcode().charAt(barcode.getBarcode().length() - 1);
            }
            canvas.drawText(String.valueOf(endMarker), currentX + PEN_SIZE, fullHeight, mPaint, Typeface.MONOSPACE);
        }

        moduleCount += 3;

        // For an EAN-13 this total is 6 + 12×7 + 5 + 3 + 3 = 101.
        return moduleCount;
    }

    /**
     * Flips '0' to '1' and every other character to '0', which turns an R pattern into its L form.
     */
    private String inverseString(String value) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '0') {
                retVal.append('1');
            } else {
                retVal.append('0');
            }
        }
        return retVal.toString();
    }

    @Override
    protected String getSymbol(Barcode barcode) {
        return "EAN";
    }
}
