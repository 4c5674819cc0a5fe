/*
 * Draws Interleaved 2 of 5 barcodes. validBarcode accepts only digit strings (exactly 14 of them
 * when the ITF-14 setting is on), and validConstraints also requires an even length. paintBarcode
 * pads an odd-length value, splits it into digit pairs and merges each pair's two five-element
 * patterns with interleaveString. encodeBars then expands the narrow/wide elements into 1/0
 * modules and adds quiet zones and start/stop patterns. paintBarcode optionally draws the text and
 * a bearer-bar frame before the bars, and returns the width in modules, which it also computes
 * when called with paint false.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.LinkedHashMap;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.MutableInteger;
import uk.co.norlatix.barcodearchitect.Settings;

public class BarcodeLogicInterleaved2of5 extends BarcodeLogic {

    public BarcodeLogicInterleaved2of5(BarcodeType barcodeType)
    {
        super(barcodeType);
    }

    @Override
    public boolean validConstraints(String barcode) {
        if (Settings.getInstance().getITFEnforceITF14() && barcode.length() != 14) {
            return false;
        }

        if (barcode.length() % 2 != 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean validBarcode(String barcode, boolean checkAllChars) {
        // Any number of digits; a sign is left to the character check below.
        if (!barcode.matches("[+-]?\\d+")) {
            mLastError = "ITF barcodes must be numeric";
            return false;
        }

        for (char ch : barcode.toCharArray()) {
            if (!isValidChar(ch)) {
                mLastError = "Unsupported character '"+ch+"'\nITF barcodes must be digits";
                return false;
            }
        }

        if (Settings.getInstance().getITFEnforceITF14() && barcode.length() != 14) {
            mLastError = "ITF-14 barcodes must be\n14 digits long";
            return false;
        }

        return true;
    }

    /**
     * Returns the symbol width in modules of one PEN_SIZE each, counting both 15-module quiet
     * zones and, with bearer bars on, 10 more; 0 means nothing was encoded. With paint false the
     * same width is computed but no text, frame or bar is drawn. Example: every digit pattern has
     * three narrow and two wide elements, so a digit pair takes 18 modules, and 14 digits give
     * 7*18 + 15+4+5+15 = 165 modules, or 175 with bearer bars.
     */
    @Override
    protected int paintBarcode(CanvasWrapper canvas, Barcode bc, Rect usableArea, boolean paint) {
        // An empty value draws nothing and reports zero width.
        if ( bc.getBarcode().length() == 0 ) return 0;

        MutableInteger barcodeWidth = new MutableInteger(0);
        int currentX = usableArea.left;
        int barHeight = usableArea.bottom - usableArea.top;

        // Each digit maps to five elements, n narrow and W wide; S is all narrow and is only used
        // as the padding character appended below.
        LinkedHashMap<String, String> encodeMapping = new LinkedHashMap<>();
        encodeMapping.put("0", "nnWWn");
        encodeMapping.put("1", "WnnnW");
        encodeMapping.put("2", "nWnnW");
        encodeMapping.put("3", "WWnnn");
        encodeMapping.put("4", "nnWnW");
        encodeMapping.put("5", "WnWnn");
        encodeMapping.put("6", "nWWnn");
        encodeMapping.put("7", "nnnWW");
        encodeMapping.put("8", "WnnWn");
        encodeMapping.put("9", "nWnWn");
        encodeMapping.put("S", "nnnnn");

        String barcodeToPaint = bc.getBarcode();
        // An odd-length value gets one extra character so every digit has a partner. Setting 0
        // prepends a 0, so 123 is drawn as 0123. Any other setting appends S, giving 123S, whose
        // last pair puts 3 on the bars and five narrow elements on the spaces.
        if (barcodeToPaint.length() % 2 != 0)
        {
            int padUnevenChars = Settings.getInstance().getITFUnevenCharPadding();
            if (padUnevenChars == 0) {
                barcodeToPaint = "0" + barcodeToPaint;
            } else {
                barcodeToPaint = barcodeToPaint + "S";
            }
        }

        // After padding the length is even, so every pair is complete and no character is dropped.
        String[] barcodeChunks = new String[barcodeToPaint.length() / 2];
        for (int index = 0; index < barcodeChunks.length; ++index) {
            barcodeChunks[index] = barcodeToPaint.substring(index * 2, (index * 2) + 2);
        }

        StringBuilder encodedBarcodeBuf = new StringBuilder();
        for (int index = 0; index < barcodeChunks.length; ++index) {
            // The first digit of a pair supplies the bar widths and the second the space widths,
            // because interleaveString alternates them starting with the first. A character
            // missing from the map makes interleaveString return null, and the whole symbol is
            // abandoned with width 0.
            if (barcodeChunks[index].length()==2) {
                String encodedStr = interleaveString(encodeMapping.get(String.valueOf(barcodeChunks[index].charAt(0))),
                        encodeMapping.get(String.valueOf(barcodeChunks[index].charAt(1))));

                if (encodedStr != null) {
                    encodedBarcodeBuf.append(encodedStr);
                } else {
                    Log.d("ITF paintBarcode ", "interleaveString failed on "+barcodeChunks[index]);
                    return 0; // if this happens there is an issue with the barcode chunks
                }
            } else {
                Log.d("ITF paintBarcode ", "length is too long/ short on "+barcodeChunks[index]);
                return 0; // if this happens there is an issue with the barcode chunks
            }
        }

        // Turns the n/W sequence into one character per module; null here means an unexpected
        // element.
        StringBuilder encodedBarcode = encodeBars(encodedBarcodeBuf);
        if (encodedBarcode == null) {
            return 0;
        }

        // The text and its bounds use the unpadded value, so a padding 0 or S is never printed.
        Rect bounds = getTextBounds(bc.getBarcode());
        int barcodeHeight = barHeight;
        // When text is shown, the bars are shortened by the text height, but never by less than
        // 5*PEN_SIZE.
        if ( bc.getDrawText() ) barcodeHeight = barHeight-Math.max(5*PEN_SIZE, bounds.height());

        if (bc.getDrawText() && paint) {
            int xpos = ((usableArea.right-usableArea.left) / 2)+(usableArea.left/2);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(bc.getBarcode(), xpos, barHeight, mPaint, Typeface.MONOSPACE);
        }

        // The frame is a bar-coloured rectangle with a background-coloured rectangle inset
        // 5*PEN_SIZE inside it, leaving a 5*PEN_SIZE border around the bars. The 10 added to the
        // width stands for its left and right sides.
        if (Settings.getInstance().getITFDrawBearerBar())
        {
            canvas.startGroup("bearerbars");
            final int bearerBarThickness = 5*PEN_SIZE;
            barcodeWidth.inc(10);

            // draw the outer black rectangle
            Rect thisArea = new Rect(usableArea);
            thisArea.left = currentX;
            // The frame spans every encoded module, quiet zones included, plus one border
            // thickness on each side.
            thisArea.right = (encodedBarcode.length()*PEN_SIZE)+currentX+(bearerBarThickness*2);
            thisArea.top = usableArea.top;
            thisArea.bottom = barcodeHeight;

            if (paint) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(bc.getBarColor());
                canvas.drawRect(thisArea, mPaint, true, true, mPaint.getColor());
            }

            // draw the inner (gap)white rectangle
            thisArea.top += bearerBarThickness;
            thisArea.left += bearerBarThickness;
            thisArea.right -= (bearerBarThickness);
            thisArea.bottom -= (bearerBarThickness);

            // Moves the start and top of the bars inside the border. usableArea is changed in
            // place, so after this call the caller's Rect has its top moved down.
            currentX += bearerBarThickness;
            barcodeHeight -= bearerBarThickness;
            usableArea.top += bearerBarThickness;


            if (paint) {
                mPaint.setColor(bc.getBackgroundColor());
                canvas.drawRect(thisArea, mPaint, true, true, mPaint.getColor());
                mPaint.setColor(bc.getBarColor());
            }
            canvas.endGroup(mPaint);
        }


        canvas.startGroup("bars");
        // Every module advances x by PEN_SIZE whatever its value, and only 1 draws, so a wide bar
        // is drawn as three adjacent one-module bars.
        for (int encodedIndex = 0; encodedIndex < encodedBarcode.length(); encodedIndex++)
        {
            switch (encodedBarcode.charAt(encodedIndex))
            {
                case '0':
                    break;
                case '1':
                    if (paint) drawBar(canvas, currentX, usableArea.top, barcodeHeight);
                    break;
                default:
                    Log.d("paintBarcode()", "Unknown char: "+encodedBarcode.charAt(encodedIndex));
                    break;
            }
            currentX += PEN_SIZE;
            barcodeWidth.inc();
        }
        canvas.endGroup(mPaint);

        return barcodeWidth.getInteger();
    }

    /**
     * Builds the module string: 15 blank modules, the start pattern, the data, the stop pattern
     * and 15 more blank modules. Elements alternate between bar and space, starting with a bar
     * because the start pattern ends on a space. n gives one module and W gives three, filled with
     * 1 in a bar and 0 in a space, so nW right after the start gives 1000. Literal 1 and 0 are
     * copied as one module but still flip the bar/space state, and any other character returns
     * null.
     */
    private StringBuilder encodeBars(StringBuilder input)
    {
        if (input == null) return null;

        StringBuilder ret = new StringBuilder();
        String quietZone = HelperMethods.stringOfChar('0', 15);
        char[] data = input.toString().toCharArray();

        ret.append(quietZone);
        ret.append("1010");
        boolean inBar = true;
        for (char encodedChar : data) {
            switch (encodedChar) {
                case 'n':
                    if (inBar == false) {
                        ret.append('0');
                    } else {
                        ret.append('1');
                    }
                    break;
                case 'W':
                    if (inBar){
                        ret.append("111");
                    } else {
                        ret.append("000");
                    }
                    break;
                case '1':
                    ret.append('1');
                    break;
                case '0':
                    ret.append('0');
                    break;
                default:
                    return null;
            }
            inBar = !inBar;
        }
        // The stop pattern is a wide bar, a narrow space and a narrow bar.
        ret.append("11101");
        ret.append(quietZone);

        return ret;
    }

    /**
     * Inserts each character of string2 after the matching character of string1, so the result
     * alternates string1[0], string2[0], string1[1] and so on. For example, nnWWn and WnnnW give
     * nWnnWnWnnW. A null argument throws inside the try, and the method then returns null.
     */
    private String interleaveString(String string1, String string2)
    {
        String ret = null;
        try {
            StringBuilder interleavedBarcode = new StringBuilder(string1);
            int offset = 1;
            char[] characters = string2.toCharArray();

            for (char character : characters)
            {
                interleavedBarcode.insert(offset, character);
                offset += 2;
            }

            ret = interleavedBarcode.toString();
        } catch (Exception exc) {
            // an unknown character leaves ret as null
        }
        return ret;
    }

    /**
     * Returns -1 for any input; no check digit is computed for ITF here.
     */
    @Override
    public int calcCheckDigit(String barcode)
    {
        return -1;
    }

    @Override
    protected String getSymbol(Barcode bc) {
        return "ITF";
    }

    /**
     * Only 0 to 9 pass, so the sign that the pattern in validBarcode allows is rejected here.
     */
    @Override
    public boolean isValidChar(char ch) {
        if ((ch >= '0') && (ch <= '9')) {
            return true;
        } else {
            return false;
        }
    }
}
