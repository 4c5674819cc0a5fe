/*
 * Draws MSI barcodes. The digits are followed by check characters chosen by the MSI check-digit
 * setting, framed by start and stop codes and mapped to modules through mCharEncoding; each 1
 * draws one PEN_SIZE-wide bar and each 0 leaves a gap. getCheckDigit dispatches to the modulo 10
 * and modulo 11 routines, and getSymbol reads the same setting to build a matching name. init must
 * have run before paintBarcode, since the encoding map is only filled there.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.LinkedHashMap;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.MutableInteger;
import uk.co.norlatix.barcodearchitect.Settings;

public class BarcodeLogicMSI extends BarcodeLogic {

    /**
     * Filled by init: each digit maps to 12 modules, { is the 3-module start code and } is the
     * 4-module stop code.
     */
    private LinkedHashMap<String, String> mCharEncoding;

    public BarcodeLogicMSI(BarcodeType barcodeType)
    {
        super(barcodeType);
    }

    @Override
    protected void init()
    {
        super.init();
        mCharEncoding = new LinkedHashMap<String, String>();
        mCharEncoding.put("0", "100100100100");
        mCharEncoding.put("1", "100100100110");
        mCharEncoding.put("2", "100100110100");
        mCharEncoding.put("3", "100100110110");
        mCharEncoding.put("4", "100110100100");
        mCharEncoding.put("5", "100110100110");
        mCharEncoding.put("6", "100110110100");
        mCharEncoding.put("7", "100110110110");
        mCharEncoding.put("8", "110100100100");
        mCharEncoding.put("9", "110100100110");

        mCharEncoding.put("{", "110");
        mCharEncoding.put("}", "1001");
    }

    /**
     * Accepts digits only, at most 255 of them. An empty string passes both tests, and
     * paintBarcode then draws nothing.
     */
    @Override
    public boolean validBarcode(String barcode, boolean checkAllChars) {
        /**
         * MSI barcode is only digits
         */

        for (char ch : barcode.toCharArray()) {
            if (!isValidChar(ch)) {
                mLastError = "Unsupported character '"+ch+"'\nMSI barcodes must be digits";
                return false;
            }
        }

        if (barcode.length()>255)
        {
            mLastError = "Barcode is too long";
            return false;
        }

        return true;
    }

    /**
     * Works from the rightmost digit: that digit and every second one to its left are doubled, the
     * products are written out as decimal text, and all the resulting digits are added, so a
     * doubled 7 counts as 1+4. The result is the amount needed to reach the next multiple of 10.
     * Example: 1234 reversed is 4321, giving 8, 3, 4, 1, sum 16 and check 4. Non-digits are
     * skipped, and an empty string gives 0.
     */
    private String modTen(String Data)
    {
        Log.d("**** MSI ****", "MOD10");

        int sum = 0;
        String eData = Data;
        int dataLength;

        try
        {
            eData = new StringBuffer(eData).reverse().toString();
            StringBuilder digits = new StringBuilder();

            for (int index = 0; index < eData.length(); index++)
            {
                char ch = eData.charAt(index);
                if ((ch >= '0') && (ch <= '9'))
                {
                    if ((index+1)%2 == 1)
                    {
                        digits.append(Integer.parseInt(String.valueOf(ch))*2);
                    }
                    else
                    {
                        digits.append(Integer.parseInt(String.valueOf(ch)));
                    }
                }
            }
            dataLength = digits.length();
            for (int index = 0; index < dataLength; index++)
            {
                sum += Integer.parseInt(String.valueOf(digits.charAt(index)));
            }
            sum = (10-(sum%10))%10;

            if (sum == 10) sum = 0;

            return String.valueOf(sum);

        } catch (NumberFormatException ex) {
            return "";
        }
    }

    /**
     * Weights digits from the right by 2, 3, 4 and so on, restarting at 2 after 7 when Limit is
     * set or after 9 otherwise. The result is (11 - sum mod 11) mod 11, which can be 10 and is
     * then returned as the two characters 10. Example: 12 reversed is 21, and 2*2 + 1*3 = 7 gives
     * check 4.
     */
    private String modEleven(String Data, boolean Limit)
    {
        Log.d("**** MSI ****", "MOD11");

        int sum = 0;
        int factor = 2;
        String eData = Data;

        eData = new StringBuffer(eData).reverse().toString();
        for (int index = 0; index < eData.length(); index++)
        {
            char ch = eData.charAt(index);
            if ((ch >= '0') && (ch <= '9'))
            {
                sum += Integer.parseInt( String.valueOf(ch))*factor;
                factor++;
                if (((Limit) && (factor > 7)) || (factor > 9)) factor = 2;
            }
        }
        sum = (11-(sum % 11)) % 11;
        if ( sum==11 ) sum=0;
        return String.valueOf(sum);
    }

    /**
     * Appends a second mod 10 digit computed over the data plus the first one. Example: 1234 gives
     * 4 first, then 12344 sums to 22 and gives 8, so the result is 48.
     */
    private String modTenTen(String Data)
    {
        String Resto;
        Resto = modTen(Data);
        if ( Resto.equals("") == false )
        {
            return Resto + modTen(Data+Resto);
        }
        else
        {
            return "";
        }
    }

    /**
     * Uses the same two-step scheme with a mod 11 first result. When that result is 10, both
     * characters are added to the data before the mod 10 step and both appear in the output.
     */
    private String modElevenTen(String Data, boolean Limit)
    {
        String Resto;
        Resto = modEleven(Data,Limit);
        if ( Resto.equals("") == false )
        {
            return Resto + modTen(Data+Resto);
        }
        else
        {
            return "";
        }
    }

    /**
     * Settings 1 and 2 give mod 11 with and without the weight limit, 3 gives mod 10 twice, and 4
     * and 5 give mod 11 then mod 10. Setting 6 gives no check characters, and any other value,
     * including 0, gives a single mod 10 digit.
     */
    private String getCheckDigit(String data)
    {
        switch (Settings.getInstance().getMSICheckDigit()) {
            case 1: return modEleven(data,true);
            case 2: return modEleven(data,false);
            case 3: return modTenTen(data);
            case 4: return modElevenTen(data,true);
            case 5: return modElevenTen(data,false);
            case 6: return "";
            default: return modTen(data);
        }

    }
    /**
     * Returns the width in modules, including the start and stop codes; with paint false nothing
     * is drawn but the width is the same. Example: 12 gets mod 10 check 5, and {125} gives 3 +
     * 3*12 + 4 = 43 modules.
     */
    @Override
    protected int paintBarcode(CanvasWrapper canvas, Barcode bc, Rect usableArea, boolean paint) {
        if ( bc.getBarcode().length() == 0 ) return 0;

        int currentX = usableArea.left;
        int barHeight = usableArea.bottom - usableArea.top;
        String data = bc.getBarcode();
        MutableInteger barcodeWidth = new MutableInteger(0);

        StringBuilder encodedData = new StringBuilder();

        String checkChars = getCheckDigit(data);

        // start and stop markers wrap the data and check digits
        String framedData = "{" + data + checkChars + "}";

        for (char ch : framedData.toCharArray()) {
            encodedData.append(mCharEncoding.get(String.valueOf(ch)));
        }

        // The bounds include the check characters, so the bar height leaves room for the full
        // printed label.
        Rect bounds = getTextBounds(data+checkChars);
        int barcodeHeight = barHeight;
        if ( bc.getDrawText() ) barcodeHeight = barHeight-Math.max(5*PEN_SIZE, bounds.height());

        if (bc.getDrawText() && paint) {
            data += checkChars;
            int xpos = ((usableArea.right-usableArea.left) / 2)+(usableArea.left/2);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(data, xpos, barHeight, mPaint, Typeface.MONOSPACE);
        }

        canvas.startGroup("bars");
        // Every 1 or 0 module advances x by PEN_SIZE and only 1 draws a bar; any other character
        // neither draws nor advances.
        for ( int eIndex = 0; eIndex < encodedData.length(); eIndex++ )
        {
            char ch = encodedData.charAt(eIndex);
            switch (ch) {
                case '0':
                    currentX += PEN_SIZE;
                    barcodeWidth.inc();
                    break;
                case '1':
                    if (paint) drawBar(canvas, currentX, usableArea.top, barcodeHeight);
                    currentX += PEN_SIZE;
                    barcodeWidth.inc();
                    break;
                default:
                    break;
            }
        }
        canvas.endGroup(mPaint);

        return barcodeWidth.getInteger();
    }

    /**
     * Maps the same setting values as getCheckDigit to a suffix: 0 gives MSI_-10, and 6 gives MSI_
     * with no suffix.
     */
    @Override
    public String getSymbol(Barcode bc) {
        final String separator = "-";
        String symStr = "";
        switch (Settings.getInstance().getMSICheckDigit()) {
            case 1: symStr += separator+"11I"; break;
            case 2: symStr += separator+"11N"; break;
            case 3: symStr += separator+"1010"; break;
            case 4: symStr += separator+"1110I"; break;
            case 5: symStr += separator+"1110N"; break;
            case 6: symStr += ""; break;
            default: symStr += separator+"10"; break;
        }
        return "MSI_"+symStr;
    }

    /**
     * Returns -1 for any input; check characters come from getCheckDigit instead.
     */
    @Override
    public int calcCheckDigit(String barcode)
    {
        return -1;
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
