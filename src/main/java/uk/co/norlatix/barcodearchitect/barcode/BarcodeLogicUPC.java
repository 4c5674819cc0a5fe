/*
 * Validates and draws UPC-A and UPC-E barcodes. validBarcode and validConstraints check length,
 * digits and the check digit from calcCheckDigit. paintBarcode builds an ordered list of
 * key/pattern pairs (quiet zones, guards and one seven-module pattern per digit), and
 * drawEancodeUPC walks it, printing each digit and drawing each B module through drawUPCLine. For
 * UPC-E, each digit's pattern family comes from a parity string selected by the check digit of the
 * value expanded by expandUPC_E. The width in modules is returned, and it is also computed when
 * paint is false.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.KeyValuePair;
import uk.co.norlatix.barcodearchitect.MutableInteger;

public class BarcodeLogicUPC extends BarcodeLogic {

    public BarcodeLogicUPC(BarcodeType type)
    {
        super(type);
    }

    /**
     * Tests run in order and the first failure sets mLastError: the type-specific length, then 6
     * or 12 for any other type, then numeric and digit-only checks, then the check digit over all
     * but the last digit. Example: 036000291452 passes because its first 11 digits give check 2.
     */
    @Override
    public boolean validBarcode(String barcode, boolean checkAllChars) {
        if ( (mBarcodeType == BarcodeType.UPCA) && (barcode.length() != 12))
        {
            mLastError = "UPC-A barcodes must be\n12 digits long";
            return false;
        }
        if ( (mBarcodeType == BarcodeType.UPCE) && (barcode.length() != 6))
        {
            mLastError = "UPC-E barcodes must be\n6 digits long";
            return false;
        }
        if ((barcode.length() != 6) && (barcode.length() != 12))
        {
            mLastError = "UPC barcodes must be\n6 or 12 digits long";
            return false;
        }
        if (!HelperMethods.tryStrToInt64(barcode))
        {
            mLastError = "UPC barcodes must be numeric";
            return false;
        }
        for (char ch : barcode.toCharArray()) {
            if (!isValidChar(ch)) {
                mLastError = "Unsupported character '"+ch+"'\nUPC barcodes must be digits";
                return false;
            }
        }
        String barcodeStart = barcode.substring(0, barcode.length() - 1);
        int checkNumber = calcCheckDigit(barcodeStart);
        boolean ret = false;
        // The sixth UPC-E digit picks the expansion rule (see expandUPC_E), so only UPC-A ends in a
        // check digit.
        if ((checkNumber >= 0) && (barcode.length() == 6 || barcode.substring(barcode.length() - 1).equals(String.valueOf(checkNumber)))) {
            ret = true;
        }
        if (!ret) {
            mLastError = "Invalid check digit,\nthe final digit should be "+checkNumber;
        }
        return ret;
    }

    /**
     * Automatic detection takes six digits as UPC-E only when the last is the check digit of the
     * first five, so other six-digit values go on to the later types.
     */
    @Override
    boolean validConstraints(String barcode) {
        // Example: the check for 12345 is 7, so 123457 is taken as UPC-E and 123456 is not. Any
        // length other than 6 passes here.
        return barcode.length() != 6 || barcode.substring(5).equals(String.valueOf(calcCheckDigit(barcode.substring(0, 5))));
    }

    /**
     * Returns the amount that brings the weighted sum to a multiple of 10, so the result is always
     * 0 to 9. Non-digits are skipped but still use up a position. Example: 03600029145 weights to
     * 58, so the check digit is 2.
     */
    @Override
    public int calcCheckDigit(String barcode)
    {
        Integer sum = 0;
        Integer index = 0;
        Integer currentChar = 0;

        while (index < barcode.length())
        {
            char ch = barcode.charAt(index);
            if ( (ch >= '0' && ch <= '9'))
            {
                currentChar = Integer.parseInt( String.valueOf(ch));
                // digits in odd positions are weighted by 3
                if ((index + 1) % 2 == 1) {
                    sum += currentChar * 3;
                } else {
                    sum += currentChar;
                }
            }
            index++;
        }

        sum = sum % 10;

        if (sum != 0)
        {
            sum = 10-sum;
        }
        Log.d("Barcode", "UPC Check Digit : "+sum);
        return sum;
    }

    /**
     * Draws one module and returns its width PEN_SIZE, which the caller adds to x; W modules draw
     * nothing. Bars of the S, M and E guards, and every bar when text is off, are 5*PEN_SIZE
     * taller than the given height, so the guards extend into the band left for the text.
     */
    private int drawUPCLine(CanvasWrapper canvas, Barcode bc, char module, char symbolKey, int barcodeHeight, int currentX, int top) {

        if (module == 'B') {
            if ((HelperMethods.inArray(symbolKey, new char[] {'S','M','E'})) || ( !bc.getDrawText() ))
            {
                drawBar(canvas, currentX, top,barcodeHeight+(5*PEN_SIZE));
            } else {
                drawBar(canvas, currentX, top,barcodeHeight);
            }
        }

        return PEN_SIZE;
    }

    /**
     * Only values of 6 or 12 characters are drawn; anything else returns width 0. The UPC-A list
     * is quiet zone, start guard, six digits from UPCHash, the middle guard, six digits from
     * UPCHashC, end guard and quiet zone: 9+3+42+5+42+3+9 = 113 modules. The UPC-E list has no
     * middle guard and a six-module end guard: 9+3+42+6+9 = 69 modules.
     */
    @Override
    protected int paintBarcode(CanvasWrapper canvas, Barcode bc, Rect usableArea, boolean paint) {
        Log.d("Barcode", "Painting UPC barcode");

        String currentValue = "";
        String currentSymbol = "";

        if ((bc.getBarcode().length() != 6) && (bc.getBarcode().length() != 12))
        {
            return 0;
        }

        // Every digit pattern is seven modules. UPCHash serves the left-half UPC-A digits and the
        // O positions of UPC-E, and UPCHashC serves the right-half UPC-A digits and the E
        // positions.
        LinkedHashMap<String, String> UPCHash = new LinkedHashMap<>();
        LinkedHashMap<String, String> UPCHashC = new LinkedHashMap<>();
        LinkedHashMap<String, String> UPCHashLR = new LinkedHashMap<>();

        UPCHash.put("0" ,"WWWBBWB");
        UPCHash.put("1" ,"WWBBWWB");
        UPCHash.put("2" ,"WWBWWBB");
        UPCHash.put("3" ,"WBBBBWB");
        UPCHash.put("4" ,"WBWWWBB");
        UPCHash.put("5" ,"WBBWWWB");
        UPCHash.put("6" ,"WBWBBBB");
        UPCHash.put("7" ,"WBBBWBB");
        UPCHash.put("8" ,"WBBWBBB");
        UPCHash.put("9" ,"WWWBWBB");

        String parityString = "";

        if ( mBarcodeType == BarcodeType.UPCE )
        {
            UPCHashC.put("0" ,"WBWWBBB");
            UPCHashC.put("1" ,"WBBWWBB");
            UPCHashC.put("2" ,"WWBBWBB");
            UPCHashC.put("3" ,"WBWWWWB");
            UPCHashC.put("4" ,"WWBBBWB");
            UPCHashC.put("5" ,"WBBBWWB");
            UPCHashC.put("6" ,"WWWWBWB");
            UPCHashC.put("7" ,"WWBWWWB");
            UPCHashC.put("8" ,"WWWBWWB");
            UPCHashC.put("9" ,"WWBWBBB");

            UPCHashLR.put("Q" ,"WWWWWWWWW");
            UPCHashLR.put("S" ,"BWB");
            UPCHashLR.put("M" ,"");
            UPCHashLR.put("E" ,"WBWBWB");

            // The check digit of the expanded code picks the E/O sequence for the six digits. For
            // 123455 the expansion is 01234500005, its check is 8, and the sequence is EOEOOE.
            // expandUPC_E leaves the value at 0 when the input is not six digits long.
            MutableInteger barcodeCheckDigit = new MutableInteger(0);
            expandUPC_E(bc.getBarcode(), barcodeCheckDigit);
            switch (barcodeCheckDigit.getInteger())
            {
                case 0: parityString +="EEEOOO"; break;
                case 1: parityString +="EEOEOO"; break;
                case 2: parityString +="EEOOEO"; break;
                case 3: parityString +="EEOOOE"; break;
                case 4: parityString +="EOEEOO"; break;
                case 5: parityString +="EOOEEO"; break;
                case 6: parityString +="EOOOEE"; break;
                case 7: parityString +="EOEOEO"; break;
                case 8: parityString +="EOEOOE"; break;
                case 9: parityString +="EOOEOE"; break;
            }
        } else {
            UPCHashC.put("0" ,"BBBWWBW");
            UPCHashC.put("1" ,"BBWWBBW");
            UPCHashC.put("2" ,"BBWBBWW");
            UPCHashC.put("3" ,"BWWWWBW");
            UPCHashC.put("4" ,"BWBBBWW");
            UPCHashC.put("5" ,"BWWBBBW");
            UPCHashC.put("6" ,"BWBWWWW");
            UPCHashC.put("7" ,"BWWWBWW");
            UPCHashC.put("8" ,"BWWBWWW");
            UPCHashC.put("9" ,"BBBWBWW");

            UPCHashLR.put("Q" ,"WWWWWWWWW");
            UPCHashLR.put("S" ,"BWB");
            UPCHashLR.put("M" ,"WBWBW");
            UPCHashLR.put("E" ,"BWB");
        }

        List<KeyValuePair<String,String>> encodeList = new ArrayList<KeyValuePair<String,String>>();


        encodeList.add(new KeyValuePair<String, String>("Q",UPCHashLR.get("Q")) );
        encodeList.add(new KeyValuePair<String, String>("S",UPCHashLR.get("S")) );

        if (mBarcodeType == BarcodeType.UPCE)
        {
            for (int ix=0; ix < bc.getBarcode().length(); ix++)
            {
                // A 12-digit value under the UPC-E type reaches this test at its seventh digit, so
                // it draws nothing and returns 0.
                if (ix >= 6)
                {
                    return 0;
                }
                currentValue = ""+bc.getBarcode().charAt(ix);

                if (parityString.charAt(ix) == 'O')
                {
                    currentSymbol = UPCHash.get(currentValue);
                    encodeList.add(new KeyValuePair<String, String>(currentValue,currentSymbol));
                } else {
                    currentSymbol = UPCHashC.get(currentValue);
                    encodeList.add(new KeyValuePair<String, String>(currentValue,currentSymbol));
                }
            }
        } else {
            // A six-digit value on this path gets six left-half patterns and the middle guard but
            // no right half.
            for (int ix = 0; ix < bc.getBarcode().length(); ix++)
            {
                currentValue = "" + bc.getBarcode().charAt(ix);
                if (ix < 6)
                {
                    encodeList.add(new KeyValuePair<String, String>(currentValue,UPCHash.get(currentValue)));
                } else {
                    encodeList.add(new KeyValuePair<String, String>(currentValue,UPCHashC.get(currentValue)));
                }
                // The middle guard goes after the sixth digit, between the UPCHash and UPCHashC
                // halves.
                if (ix == 5)
                {
                    encodeList.add(new KeyValuePair<String, String>("M",UPCHashLR.get("M")) );
                }
            }
        }
        encodeList.add(new KeyValuePair<String, String>("E",UPCHashLR.get("E")) );
        encodeList.add(new KeyValuePair<String, String>("Q",UPCHashLR.get("Q")) );

        return drawEancodeUPC(bc, encodeList, canvas, usableArea, paint);
    }

    /**
     * Returns the module count of every pattern in the list, counted whether or not paint is set.
     * x only advances while painting, since it only matters for drawing. Digit keys print their
     * digit one PEN_SIZE right of their pattern's start, and each key is passed to drawUPCLine so
     * that S, M and E get taller bars.
     */
    private int drawEancodeUPC(Barcode bc, List<KeyValuePair<String,String>> encodeList,
                               CanvasWrapper canvas,
                               Rect usableArea, boolean paint)
    {
        int barcodeLength = 0;
        int currentX = usableArea.left;
        int barHeight = usableArea.bottom - usableArea.top;
        int barcodeHeight = barHeight;
        // Leave room for the text below the bars
        Rect bounds = getTextBounds(bc.getBarcode());
        if ( bc.getDrawText() ) barcodeHeight = (barHeight-Math.max(5*PEN_SIZE, bounds.height()));

        char[] stringArray ;
        canvas.startGroup("bars");
        for (KeyValuePair<String, String> keyValuePair : encodeList) {
            String currentBars = keyValuePair.getValue();
            char currentValue = keyValuePair.getKey().charAt(0);

            if ((bc.getDrawText()) && ((currentValue >= '0') && (currentValue <= '9')) && (paint)) {
                canvas.drawText(String.valueOf(currentValue), currentX + PEN_SIZE, barHeight, mPaint, Typeface.MONOSPACE);
            }
            stringArray = currentBars.toCharArray();

            for (char symChar : stringArray) {
                if (paint)
                	currentX += drawUPCLine(canvas, bc, symChar, currentValue, barcodeHeight, currentX, usableArea.top);
                barcodeLength += 1;
            }
        }
        canvas.endGroup(mPaint);
        return barcodeLength;
    }

    /**
     * Rebuilds an 11-digit UPC-A body from a six-digit UPC-E value and stores its check digit in
     * barcodeCheckDigit. The sixth digit decides where the five data digits and the zeros go.
     * Example: 123453 becomes 01230000045. Values of any other length leave barcodeCheckDigit
     * untouched.
     */
    private void expandUPC_E(String barcode, MutableInteger barcodeCheckDigit)
    {
        if ( barcode.length() != 6)
        {
            return;
        }
        String numberSystem = "0"; // Assume number system is "0"
        char lastDigit = barcode.substring(barcode.length() - 1).charAt(0);
        barcode = barcode.substring(0, 5);

        String currentCode = "";

        switch(lastDigit) {
            case '0':
            case '1':
            case '2':
                // The sixth digit is placed third after the number system: 123450 gives
                // 01200000345.
                currentCode = numberSystem+barcode.substring(0,2)+lastDigit+"0000"+barcode.substring(barcode.length()-3);
                break;
            case '3':
                currentCode = numberSystem+barcode.substring(0,3)+"00000"+barcode.substring(barcode.length()-2);
                break;
            case '4':
                currentCode = numberSystem+barcode.substring(0,4)+"00000"+barcode.substring(barcode.length()-1);
                break;
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // All five digits are kept and the sixth ends the code: 123455 gives 01234500005.
                currentCode = numberSystem+barcode+"0000"+lastDigit;
                break;
        }

        barcodeCheckDigit.setInteger(calcCheckDigit(currentCode));
    }

    @Override
    protected String getSymbol(Barcode bc) {
        return "UPC";
    }

    @Override
    public boolean isValidChar(char ch) {
        if ((ch >= '0') && (ch <= '9')) {
            return true;
        } else {
            return false;
        }
    }
}
