/*
 * Turns a text value into Code 39 bars. The value is validated and uppercased, then paintBarcode
 * wraps it in '*' start/stop characters and looks up each character in a table of nine-element
 * bar/space patterns. It walks those patterns to draw bars and count modules. init must have run
 * before painting, since the table is built there. calcCheckDigit reports that no check digit is
 * used.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.MutableInteger;

public class BarcodeLogicCode39 extends BarcodeLogic {

    /**
     * Maps each supported character, plus the "{GAP}" key, to a pattern in which 'b'/'B' are
     * narrow/wide bars and 'w'/'W' are narrow/wide spaces. In paintBarcode a wide element spans
     * two modules and a narrow one spans one.
     */
    private LinkedHashMap<String, String> mCharEncoding;

    public BarcodeLogicCode39(BarcodeType type) {
        super(type);
    }

    @Override
    protected void init() {
        // super.init runs first so the base class state is set up before the table is filled.
        super.init();
        mCharEncoding = new LinkedHashMap<String, String>();
        mCharEncoding.put("0", "bwbWBwBwb");
        mCharEncoding.put("1", "BwbWbwbwB");
        mCharEncoding.put("2", "bwBWbwbwB");
        mCharEncoding.put("3", "BwBWbwbwb");
        mCharEncoding.put("4", "bwbWBwbwB");
        mCharEncoding.put("5", "BwbWBwbwb");
        mCharEncoding.put("6", "bwBWBwbwb");
        mCharEncoding.put("7", "bwbWbwBwB");
        mCharEncoding.put("8", "BwbWbwBwb");
        mCharEncoding.put("9", "bwBWbwBwb");
        mCharEncoding.put("A", "BwbwbWbwB");
        mCharEncoding.put("B", "bwBwbWbwB");
        mCharEncoding.put("C", "BwBwbWbwb");
        mCharEncoding.put("D", "bwbwBWbwB");
        mCharEncoding.put("E", "BwbwBWbwb");
        mCharEncoding.put("F", "bwBwBWbwb");
        mCharEncoding.put("G", "bwbwbWBwB");
        mCharEncoding.put("H", "BwbwbWBwb");
        mCharEncoding.put("I", "bwBwbWBwb");
        mCharEncoding.put("J", "bwbwBWBwb");
        mCharEncoding.put("K", "BwbwbwbWB");
        mCharEncoding.put("L", "bwBwbwbWB");
        mCharEncoding.put("M", "BwBwbwbWb");
        mCharEncoding.put("N", "bwbwBwbWB");
        mCharEncoding.put("O", "BwbwBwbWb");
        mCharEncoding.put("P", "bwBwBwbWb");
        mCharEncoding.put("Q", "bwbwbwBWB");
        mCharEncoding.put("R", "BwbwbwBWb");
        mCharEncoding.put("S", "bwBwbwBWb");
        mCharEncoding.put("T", "bwbwBwBWb");
        mCharEncoding.put("U", "BWbwbwbwB");
        mCharEncoding.put("V", "bWBwbwbwB");
        mCharEncoding.put("W", "BWBwbwbwb");
        mCharEncoding.put("X", "bWbwBwbwB");
        mCharEncoding.put("Y", "BWbwBwbwb");
        mCharEncoding.put("Z", "bWBwBwbwb");
        mCharEncoding.put("-", "bWbwbwBwB");
        mCharEncoding.put(".", "BWbwbwBwb");
        mCharEncoding.put(" ", "bWBwbwBwb");
        mCharEncoding.put("$", "bWbWbWbwb");
        mCharEncoding.put("/", "bWbWbwbWb");
        mCharEncoding.put("+", "bWbwbWbWb");
        mCharEncoding.put("%", "bwbWbWbWb");
        mCharEncoding.put("*", "bWbwBwBwb");
        // "{GAP}" cannot appear in a value, since braces fail isValidChar. paintBarcode appends it
        // after every character, giving a one-module space between characters.
        mCharEncoding.put("{GAP}", "w"); // Gap between chars
    }

    @Override
    public boolean isValidChar(char c) {
        // Accepts digits 0x30-0x39, uppercase A-Z (0x41-0x5A) and the eight listed symbols.
        // Lowercase letters fail here, so callers uppercase first.
        return ((c >= 0x30 && c <= 0x39) || (c >= 0x41 && c <= 0x5A) || HelperMethods.inArray(c, new char[]{'-', '.', ' ', '$', '/', '+', '%', '*'}));
    }

    @Override
    public boolean validConstraints(String value) {
        // True only when the value is already uppercase under English rules, so "AB-1" passes and
        // "ab-1" fails. enforceConstraints turns any value into one that passes this check.
        return value.equals(value.toUpperCase(new Locale("en")));
    }

    @Override
    public boolean validBarcode(String value, boolean exportValidation) {
        // Checking an uppercased copy lets "abc" pass here even though validConstraints would
        // reject it. paintBarcode uppercases again before encoding.
        String upperValue = value.toUpperCase(new Locale("en"));

        for(int i = 0; i < upperValue.length(); i++) {
            char c = upperValue.charAt(i);
            if (isValidChar(c) == false) {
                mLastError = "Invalid character '" + c + "'\nCode 39 only supports\nA-Z, -, ., $, /, +, % and SPACE";
                return false;
            }

            // '*' is the start/stop character, so it is only allowed as the first or last
            // character. paintBarcode drops it there and adds its own '*' on each side.
            if (c == '*' && i != 0 && i != upperValue.length() - 1) {
                mLastError = "* can only appear at the start\nor the end of the barcode";
                return false;
            }
        }

        // The length limit is checked after the character loop, so a long value with a bad
        // character reports the character error first. The limit uses the original value's length.
        if (value.length() > 255) {
            mLastError = "Barcode is too long";
            return false;
        }

        return true;
    }

    @Override
    public String enforceConstraints(String value) {
        return value.toUpperCase(new Locale("en"));
    }

    @Override
    public int calcCheckDigit(String value) {
        // -1 tells callers there is no check digit for this symbology.
        return -1;
    }

    @Override
    protected int paintBarcode(CanvasWrapper canvas, Barcode barcode, Rect drawRect, boolean drawData) {

        // An empty value draws nothing and reports zero modules.
        if (barcode.getBarcode().length() == 0) {
            return 0;
        }

        int currentX = drawRect.left;
        int barCodeHeight = drawRect.bottom - drawRect.top;
        MutableInteger moduleCountMutable = new MutableInteger(0);

        StringBuilder displayText = new StringBuilder();
        int textHeight;

        StringBuilder encodedValue = new StringBuilder();
        // Wraps the value in '*' start/stop characters, in place of any typed at either end. Each
        // character takes 6 narrow + 3 wide×2 = 12 modules plus 1 gap, so "A" becomes "*A*" =
        // 3×13 = 39 modules. The label spaces the characters apart, e.g. "* A * ".
        for (char c : ("*" + barcode.getBarcode().toUpperCase(new Locale("en")).replaceAll("^\\*|\\*$", "") + "*").toCharArray()) {
            // The regex strips at most one leading and one trailing '*', so "A" and "*A*" both
            // encode as "*A*", while "*" alone becomes "**". Each pattern is followed by the gap,
            // and each label character is followed by a space.
            encodedValue.append(mCharEncoding.get(String.valueOf(c))).append(mCharEncoding.get("{GAP}"));
            displayText.append(c).append(" ");
        }

        // Measure the text
        textHeight = getTextBounds(displayText.toString()).height();

        // Leave room for the text below the bars
        if (barcode.getDrawText()) {
            // The bars give up five pen widths, or the text height if that is taller. For example,
            // PEN_SIZE 2 with text 14 high reserves 14.
            barCodeHeight -= Math.max(PEN_SIZE * 5, textHeight);
        }

        if (barcode.getDrawText() && drawData) {
            // The label x is half the rect width plus half its left edge, so left 10 and right 210
            // give 100 + 5 = 105. The centred text sits there, with its baseline at the rect
            // height.
            int lenOffset = ((drawRect.right - drawRect.left) / 2);
            int xOffs = drawRect.left / 2;
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(displayText.toString(), lenOffset + xOffs, drawRect.bottom - drawRect.top, mPaint, Typeface.MONOSPACE);
        }

        // When drawData is false the loop still runs and counts modules without drawing, so a
        // caller can size the barcode before painting it.
        canvas.startGroup("bars");
        for(int i = 0; i < encodedValue.length(); i++) {
            char currentPixel = encodedValue.charAt(i);
            switch (currentPixel) {
                case 'w': // Light
                    currentX += PEN_SIZE;
                    moduleCountMutable.inc();
                    break;
                case 'W': // Wide White
                    currentX += (PEN_SIZE * 2);
                    moduleCountMutable.inc(2);
                    break;
                case 'b': // Drawn
                    if (drawData) {
                        drawBar(canvas, currentX, drawRect.top, barCodeHeight);
                    }
                    currentX += PEN_SIZE;
                    moduleCountMutable.inc();
                    break;
                // A wide bar is drawn as two adjacent one-pen bars, so it covers two modules and
                // moves currentX by two pen widths.
                case 'B': // Wide Drawn
                    if (drawData) {
                        drawBar(canvas, currentX, drawRect.top, barCodeHeight);
                    }
                    currentX += PEN_SIZE;
                    if (drawData) {
                        drawBar(canvas, currentX, drawRect.top, barCodeHeight);
                    }
                    currentX += PEN_SIZE;
                    moduleCountMutable.inc(2);
                    break;
            }
        }
        canvas.endGroup(mPaint);// Matches startGroup above

        // Every module moves currentX by exactly PEN_SIZE, so this count times PEN_SIZE equals the
        // width the bars used.
        return moduleCountMutable.getInteger();
    }

    @Override
    public String getSymbol(Barcode barcode) {
        return "CODE_39";
    }
}
