/*
 * Encodes text as a Code 128 bar pattern and paints it. code128Detect picks start set A, B or C
 * from the content. getCode128Map then uses two tables built in init to turn the text into module
 * strings: blank, start, data, weighted checksum, stop, blank. paintBarcode walks those strings
 * bit by bit, drawing a PEN_SIZE-wide bar for each 1, and returns the module count, so a call with
 * draw false only measures width. init must run first, since both tables are null until then.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.MutableInteger;

public class BarcodeLogicCode128 extends BarcodeLogic {

    /** Manages the data required to encode and paint a CODE 128 barcode */

    // --- VARIABLES ----------------------------------------------------------------------------------------------------------------------------

    private LinkedHashMap<Integer, String> mCharEncoding;            // Encodings for symbols (start code A, B, C, chars, checksum, stop)
    private LinkedHashMap<String, Integer> mChars;                   // Symbol values for characters

    // --- CONSTRUCTOR --------------------------------------------------------------------------------------------------------------------------

    public BarcodeLogicCode128(BarcodeType barcodeType) { super(barcodeType); }

    // --- METHODS ------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void init() {
        super.init();

        // Keys -1 to 106: -1 gives an empty pattern used as a blank, 0 to 102 are data values, 103
        // to 105 are start codes and 106 is the stop, the only 13-module entry.
        mCharEncoding = new LinkedHashMap<Integer, String>();
        mChars = new LinkedHashMap<String, Integer>();

        /** Character pattern - 1 = black, 0 = white */

        mCharEncoding.put(-1, "");                      // Blank
        // Keys written 00 to 07 are octal literals equal to their decimal values; 08 or 09 would
        // not compile, so 8 and 9 are written plainly.
        mCharEncoding.put(00, "11011001100");
        mCharEncoding.put(01, "11001101100");
        mCharEncoding.put(02, "11001100110");
        mCharEncoding.put(03, "10010011000");
        mCharEncoding.put(04, "10010001100");
        mCharEncoding.put(05, "10001001100");
        mCharEncoding.put(06, "10011001000");
        mCharEncoding.put(07, "10011000100");
        mCharEncoding.put(8, "10001100100");
        mCharEncoding.put(9, "11001001000");
        mCharEncoding.put(10, "11001000100");
        mCharEncoding.put(11, "11000100100");
        mCharEncoding.put(12, "10110011100");
        mCharEncoding.put(13, "10011011100");
        mCharEncoding.put(14, "10011001110");
        mCharEncoding.put(15, "10111001100");
        mCharEncoding.put(16, "10011101100");
        mCharEncoding.put(17, "10011100110");
        mCharEncoding.put(18, "11001110010");
        mCharEncoding.put(19, "11001011100");
        mCharEncoding.put(20, "11001001110");
        mCharEncoding.put(21, "11011100100");
        mCharEncoding.put(22, "11001110100");
        mCharEncoding.put(23, "11101101110");
        mCharEncoding.put(24, "11101001100");
        mCharEncoding.put(25, "11100101100");
        mCharEncoding.put(26, "11100100110");
        mCharEncoding.put(27, "11101100100");
        mCharEncoding.put(28, "11100110100");
        mCharEncoding.put(29, "11100110010");
        mCharEncoding.put(30, "11011011000");
        mCharEncoding.put(31, "11011000110");
        mCharEncoding.put(32, "11000110110");
        mCharEncoding.put(33, "10100011000");
        mCharEncoding.put(34, "10001011000");
        mCharEncoding.put(35, "10001000110");
        mCharEncoding.put(36, "10110001000");
        mCharEncoding.put(37, "10001101000");
        mCharEncoding.put(38, "10001100010");
        mCharEncoding.put(39, "11010001000");
        mCharEncoding.put(40, "11000101000");
        mCharEncoding.put(41, "11000100010");
        mCharEncoding.put(42, "10110111000");
        mCharEncoding.put(43, "10110001110");
        mCharEncoding.put(44, "10001101110");
        mCharEncoding.put(45, "10111011000");
        mCharEncoding.put(46, "10111000110");
        mCharEncoding.put(47, "10001110110");
        mCharEncoding.put(48, "11101110110");
        mCharEncoding.put(49, "11010001110");
        mCharEncoding.put(50, "11000101110");
        mCharEncoding.put(51, "11011101000");
        mCharEncoding.put(52, "11011100010");
        mCharEncoding.put(53, "11011101110");
        mCharEncoding.put(54, "11101011000");
        mCharEncoding.put(55, "11101000110");
        mCharEncoding.put(56, "11100010110");
        mCharEncoding.put(57, "11101101000");
        mCharEncoding.put(58, "11101100010");
        mCharEncoding.put(59, "11100011010");
        mCharEncoding.put(60, "11101111010");
        mCharEncoding.put(61, "11001000010");
        mCharEncoding.put(62, "11110001010");
        mCharEncoding.put(63, "10100110000");
        mCharEncoding.put(64, "10100001100");
        mCharEncoding.put(65, "10010110000");
        mCharEncoding.put(66, "10010000110");
        mCharEncoding.put(67, "10000101100");
        mCharEncoding.put(68, "10000100110");
        mCharEncoding.put(69, "10110010000");
        mCharEncoding.put(70, "10110000100");
        mCharEncoding.put(71, "10011010000");
        mCharEncoding.put(72, "10011000010");
        mCharEncoding.put(73, "10000110100");
        mCharEncoding.put(74, "10000110010");
        mCharEncoding.put(75, "11000010010");
        mCharEncoding.put(76, "11001010000");
        mCharEncoding.put(77, "11110111010");
        mCharEncoding.put(78, "11000010100");
        mCharEncoding.put(79, "10001111010");
        mCharEncoding.put(80, "10100111100");
        mCharEncoding.put(81, "10010111100");
        mCharEncoding.put(82, "10010011110");
        mCharEncoding.put(83, "10111100100");
        mCharEncoding.put(84, "10011110100");
        mCharEncoding.put(85, "10011110010");
        mCharEncoding.put(86, "11110100100");
        mCharEncoding.put(87, "11110010100");
        mCharEncoding.put(88, "11110010010");
        mCharEncoding.put(89, "11011011110");
        mCharEncoding.put(90, "11011110110");
        mCharEncoding.put(91, "11110110110");
        mCharEncoding.put(92, "10101111000");
        mCharEncoding.put(93, "10100011110");
        mCharEncoding.put(94, "10001011110");
        mCharEncoding.put(95, "10111101000");
        mCharEncoding.put(96, "10111100010");
        mCharEncoding.put(97, "11110101000");
        mCharEncoding.put(98, "11110100010");
        mCharEncoding.put(99, "10111011110");
        mCharEncoding.put(100, "10111101110");
        mCharEncoding.put(101, "11101011110");
        mCharEncoding.put(102, "11110101110");
        mCharEncoding.put(103, "11010000100");          // Start A
        mCharEncoding.put(104, "11010010000");          // Start B
        mCharEncoding.put(105, "11010011100");          // Start C
        mCharEncoding.put(106, "1100011101011");        // Stop

        // Maps each accepted character to a symbol value; from space to tilde the value is the
        // character code minus 32. Sets A and B both use this one table. The asciiStr keys cover
        // values 95 to 106 and add a second key for 0.
        mChars.put(" ",    00);
        mChars.put(asciiStr(212),   00);
        mChars.put("!",    01);
        mChars.put("\"",   02);
        mChars.put("#",    03);
        mChars.put("$",    04);
        mChars.put("%",    05);
        mChars.put("&",    06);
        mChars.put("'",    07);
        mChars.put("(",    8);
        mChars.put(")",    9);
        mChars.put("*",    10);
        mChars.put("+",    11);
        mChars.put(",",    12);
        mChars.put("-",    13);
        mChars.put(".",    14);
        mChars.put("/",    15);
        mChars.put("0",    16);
        mChars.put("1",    17);
        mChars.put("2",    18);
        mChars.put("3",    19);
        mChars.put("4",    20);
        mChars.put("5",    21);
        mChars.put("6",    22);
        mChars.put("7",    23);
        mChars.put("8",    24);
        mChars.put("9",    25);
        mChars.put(":",    26);
        mChars.put(";",    27);
        mChars.put("<",    28);
        mChars.put("=",    29);
        mChars.put(">",    30);
        mChars.put("?",    31);
        mChars.put("@",    32);
        mChars.put("A",    33);
        mChars.put("B",    34);
        mChars.put("C",    35);
        mChars.put("D",    36);
        mChars.put("E",    37);
        mChars.put("F",    38);
        mChars.put("G",    39);
        mChars.put("H",    40);
        mChars.put("I",    41);
        mChars.put("J",    42);
        mChars.put("K",    43);
        mChars.put("L",    44);
        mChars.put("M",    45);
        mChars.put("N",    46);
        mChars.put("O",    47);
        mChars.put("P",    48);
        mChars.put("Q",    49);
        mChars.put("R",    50);
        mChars.put("S",    51);
        mChars.put("T",    52);
        mChars.put("U",    53);
        mChars.put("V",    54);
        mChars.put("W",    55);
        mChars.put("X",    56);
        mChars.put("Y",    57);
        mChars.put("Z",    58);
        mChars.put("[",    59);
        mChars.put("\\",   60);
        mChars.put("]",    61);
        mChars.put("^",    62);
        mChars.put("_",    63);
        mChars.put("`",    64);
        mChars.put("a",    65);
        mChars.put("b",    66);
        mChars.put("c",    67);
        mChars.put("d",    68);
        mChars.put("e",    69);
        mChars.put("f",    70);
        mChars.put("g",    71);
        mChars.put("h",    72);
        mChars.put("i",    73);
        mChars.put("j",    74);
        mChars.put("k",    75);
        mChars.put("l",    76);
        mChars.put("m",    77);
        mChars.put("n",    78);
        mChars.put("o",    79);
        mChars.put("p",    80);
        mChars.put("q",    81);
        mChars.put("r",    82);
        mChars.put("s",    83);
        mChars.put("t",    84);
        mChars.put("u",    85);
        mChars.put("v",    86);
        mChars.put("w",    87);
        mChars.put("x",    88);
        mChars.put("y",    89);
        mChars.put("z",    90);
        mChars.put("{",    91);
        mChars.put("|",    92);
        mChars.put("}",    93);
        mChars.put("~",    94);
        // Codes 200 to 207 map to values 95 to 102, matching the +105 offset the checksum step
        // uses for values 95 and above.
        mChars.put(asciiStr(200), 95);
        mChars.put(asciiStr(201), 96);
        mChars.put(asciiStr(202), 97);
        mChars.put(asciiStr(203), 98);
        mChars.put(asciiStr(204), 99);
        mChars.put(asciiStr(205), 100);
        mChars.put(asciiStr(206), 101);
        mChars.put(asciiStr(207), 102);
        mChars.put(asciiStr(208), 103);
        mChars.put(asciiStr(209), 104);
        mChars.put(asciiStr(210), 105);
        mChars.put(asciiStr(211), 106);

    }

    /**
     * Builds a one-character string from a char code, for keys outside printable ASCII.
     */
    private String asciiStr(int code) { return String.valueOf((char) code); }

    /**
     * Validity depends only on being a key of mChars, not on which start set is chosen later.
     */
    @Override
    public boolean isValidChar(char chr) { return mChars.containsKey(String.valueOf(chr)); }

    @Override
    public boolean validBarcode(String contents, boolean displayErrMsgs) {

        // Validate the barcode string
        for (int i = 0; i < contents.length(); i++) {
            char chr = contents.charAt(i);
            if (!isValidChar(chr)) {
                mLastError = "Invalid character '" + chr + "'";
                return false;
            }
        }
        // Characters are checked before length, so an invalid character is reported even in a
        // string over 255 characters; an empty string passes.
        if (contents.length() > 255) {
            mLastError = "Barcode is too long";
            return false;
        }
        return true;
    }

    @Override
    protected int paintBarcode(CanvasWrapper canvasWrapper, Barcode barcode, Rect bounds, boolean draw) {

        // Paint the barcode on the provided canvas in the specified destination position
        if (barcode.getBarcode().length() == 0) return 0;

        // Initialise barcode builder
        MutableInteger units = new MutableInteger(0);             // Number of bar and space units painted
        // left moves by PEN_SIZE for each module, black or white, and units counts every module.
        int left = bounds.left;
        int height = bounds.bottom - bounds.top;

        // Determine symbols to be printed
        ArrayList<String> symbols = getCode128Map(barcode);

        Rect textBounds = getTextBounds(barcode.getBarcode());    // Text bounding box

        int barHeight = height;

        // Calculate height of bars
        if (barcode.getDrawText()) {
            // With text shown, the bars leave room below for five pen widths or the text height,
            // whichever is larger.
            barHeight = height - Math.max(PEN_SIZE * 5, textBounds.height());
        }

        // Draw text if required
        if (barcode.getDrawText()) {
            // With draw false nothing is drawn, but left and units still advance, so
            // the call only measures the width.
            if (draw) {
                // x is half of bounds.left plus half the width, and center alignment centres the
                // text on it. The baseline is at height, measured from zero rather than from
                // bounds.top.
                int cx = (bounds.right - bounds.left) / 2;
                int x = ((bounds.left / 2) + cx);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvasWrapper.drawText(barcode.getBarcode(), x, height, mPaint, Typeface.MONOSPACE);
            }
        }

        // Generate the barcode
        canvasWrapper.startGroup("bars");
        // An empty symbol list, as returned after a checksum or parse failure, draws nothing and
        // gives 0 units.
        for(int i=0; i < symbols.size(); i++) {                   // Repeat for every symbol
            String symbol = symbols.get(i);
            for (int j = 0; j < symbol.length(); j++) {           // Repeat for every bit in symbol
                char chr = symbol.charAt(j);
                switch (chr) {
                    case '0':
                        // Blank space
                        break;
                    case '1':
                        if (draw) drawBar(canvasWrapper, left, bounds.top, barHeight);
                        break;
                    default:
                        Log.d("paintBarcode()", "Unknown char: " + chr);
                }
                // A 0 bit leaves a PEN_SIZE gap because left still advances; the empty blank
                // entries add nothing.
                left += PEN_SIZE;
                units.inc();

            }
        }
        canvasWrapper.endGroup(mPaint);

        return units.getInteger();
    }

    /**
     * Builds the ordered module strings. The checksum starts at the start value, adds each data
     * value times its 1-based weight, then is reduced modulo 103. Any failure returns an empty
     * list.
     */
    private ArrayList<String> getCode128Map(Barcode barcode) {

        ArrayList<String> result = new ArrayList<String>();

        // Determine required start code
        char startCode = code128Detect(barcode.getBarcode());          // Contains start code character

        int startID, chkDigit;

        // Determine start ID
        switch (startCode) {
            case 'A':
                startID = 103;
                break;
            case 'B':
                startID = 104;
                break;
            case 'C':
                startID = 105;
                break;
            default:
                return result;
        }

        // Add initial blanks and start code
        result.add(mCharEncoding.get(-1));                                  // Blank start
        result.add(mCharEncoding.get(startID));                             // Add start code ID
        chkDigit = startID;

        // Map characters
        try {

            String str = barcode.getBarcode();

            Log.d("Code 128 type ", str + " = type " + startCode);

            // Process links
            if (startCode != 'C') {                                         // BARCODE A or B
                // i advances in both branches, so a character missing from mChars adds no bars but
                // still moves the position used as weight. For "AB" in set A: 103 + 33×1 + 34×2 =
                // 204.
                for (int i = 0; i < str.length(); ) {
                    String chr = String.valueOf(str.charAt(i));             // Grab next character
                    Integer index = mChars.get(chr);
                    if (index != null) {
                        result.add(mCharEncoding.get(index));
                        // ++i runs before the multiply, so the weight is the character's 1-based
                        // position.
                        chkDigit += (++i * index);
                    } else {
                        i++;
                    }
                }
            } else {                                                        // BARCODE C

                int numCount = 0;
                int weight = 1;
                // Only even offsets start a pair, and weight counts the pairs 1, 2, 3 and so on.
                // code128Detect chooses C only for even lengths, so every pair has two digits. For
                // "1234": 105 + 12×1 + 34×2 = 185.
                while (numCount < str.length()) {                           // Repeat for every 2 characters
                    if (((numCount + 1) % 2) == 1) {
                        String chr = str.substring(numCount, Math.min(numCount + 2, str.length())); // Grab numbers in pairs
                        // parseInt throws on a pair that is not a number, and the catch below
                        // turns that into an empty list.
                        int index = Integer.parseInt(chr);
                        result.add(mCharEncoding.get(index));
                        chkDigit += (weight * index);
                        Log.d("getCode128Map()", "weight: " + weight + ", index:" + index);
                        weight++;                                                // Only increment weight if character is evaluated
                    }
                    numCount++;
                }
            }

            // Add checksum
            chkDigit = (chkDigit % 103);
            // Turns the 0 to 102 remainder into a char code that mChars maps back to the same
            // value. Below 95 add 32: for "1234", 185 % 103 = 82, and 82 becomes 114 ('r', value
            // 82). Otherwise add 105: for "AB", 204 % 103 = 101, and 101 becomes 206 (value 101).
            if (chkDigit < 95) {
                chkDigit += 32;
            } else {
                chkDigit += 105;
            }

            String chkCode = String.valueOf((char) chkDigit);
            // If the code is not in mChars, the whole list is cleared, so nothing is drawn rather
            // than a barcode without checksum, stop or end blank.
            if (mChars.containsKey(chkCode)) {
                Integer chkDigInteger = mChars.get(chkCode);
                if (chkDigInteger != null) {
                    Log.d("chkDigit", "chkDigit: " + chkCode + " = " + chkDigInteger);
                    result.add(mCharEncoding.get(chkDigInteger));
                }
                // Add stop code
                result.add(mCharEncoding.get(106));

                // Add final blank
                result.add(mCharEncoding.get(-1));
            } else {
                Log.d("chkDigit", "chkDigit: " + (char) chkDigit + " " + chkCode);
                result.clear();
            }
        } catch (Exception ex) {
            // Any exception here also leaves the list empty.
            result.clear();
        }

        return result;
    }

    /**
     * Chooses set C for an even-length string that HelperMethods.tryStrToInt64 accepts. Set B is
     * for null or empty text, text changed by upper-casing, or text holding one of `{|}~. Set A
     * covers everything else; for example "1234" gives C and "Ab" gives B.
     */
    private char code128Detect(String text) {

        // Determine type
        if (text == null || text.length() == 0) {
            // Determine type B (LC + numbers) by default
            Log.d("code128Detect", "Zero length string");
            return 'B';
        } else {
            // An odd number of digits is not C: "123" falls through, is unchanged by upper-casing,
            // and gets A.
            if (HelperMethods.tryStrToInt64(text) && (text.length() % 2) == 0){
                Log.d("code128Detect", "Even number of numbers");
                return 'C';
            } else if (!text.toUpperCase(new Locale("en")).equals(text) || text.matches("(?s).*[`{|}~].*")) {
                // Contains lower case letters, or `, {, |, } or ~, which set A does not hold, so
                // use type B
                Log.d("code128Detect", "Mixed-case letters & numbers");
                return 'B';
            } else {
                Log.d("code128Detect", "Upper-case letters & numbers");
                return 'A';
            }
        }
    }

    /**
     * The Code 128 checksum is built inside getCode128Map; this method always gives -1.
     */
    @Override
    public int calcCheckDigit(String code) { return -1; }

    @Override
    protected String getSymbol(Barcode barcode) {
        return "CODE_128";
    }
}
