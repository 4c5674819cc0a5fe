/*
 * Checks the barcode types' rules through the BarcodeLogic that BarcodeLogicFactory builds: which
 * values each type accepts, how check digits are appended, and which modules a value draws.
 * Drawing goes to a RecordingCanvas, which keeps only the x of each line. modules reads those x
 * values back as a string of bars and spaces, so a symbology's encoding can be compared with
 * literal module strings. Stored preferences change how the logic behaves, so setting commits the
 * edit and reloads the Settings singleton before the next logic is built or used.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogic.BarcodeType;

@RunWith(RobolectricTestRunner.class)
public class BarcodeLogicTest {

    /** Records the text drawn on it and the x of every line (a bar is one line per pixel column). */
    public static class RecordingCanvas extends Canvas {
        /**
         * Every drawn string, one per line, in drawing order; the MSI test compares it with the
         * text expected under the bars.
         */
        public final StringBuilder texts = new StringBuilder();
        /**
         * A sorted set, so a column drawn twice counts once and only whether a module's start
         * column was drawn matters.
         */
        public final Set<Integer> lineXs = new TreeSet<>();

        public RecordingCanvas(int width, int height) {
            // The bitmap size does not matter, because the overridden draw calls record their
            // arguments instead of painting.
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.append(text).append('\n');
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only the start x is kept, cut to an int; the line's length and paint are ignored, so
            // any line at a column marks a bar there.
            lineXs.add((int) startX);
        }
    }

    private static void setting(SharedPreferences.Editor change) {
        // commit writes synchronously, so the reload that follows reads the new value.
        change.commit();
        // Settings keeps its values in a singleton, so without this reload a changed preference
        // would not reach the logic.
        Settings.getInstance().reload(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Paints the value with the logic's pen and reads the modules back: '1' a bar, '0' a space. */
    private static String modules(BarcodeLogic logic, String value, RecordingCanvas canvas) {
        Barcode barcode = new Barcode();
        barcode.setBarcode(value);
        // paintBarcode returns the symbol's width in modules; the 4000 px wide rectangle leaves
        // room for long symbols at the pen size.
        int units = logic.paintBarcode(new CanvasWrapper(canvas, null, CanvasWrapper.OutputType.Canvas), barcode,
                new Rect(0, 0, 4000, 100), true);
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < units; i++) {
            // Module i starts at i times PEN_SIZE, so a recorded line at that x means the module
            // is a bar.
            bits.append(canvas.lineXs.contains(i * logic.PEN_SIZE) ? '1' : '0');
        }
        return bits.toString();
    }

    private static String modules(BarcodeLogic logic, String value) {
        // A fresh canvas for each call keeps the lineXs of two symbols apart.
        return modules(logic, value, new RecordingCanvas(10, 10));
    }

    private static String withCheckDigit(BarcodeType type, String value) {
        Barcode barcode = new Barcode();
        // The type and the check digit option are set before the value; getBarcode then returns
        // the value completed, and uppercased for Code39.
        barcode.setBarcodeType(type);
        barcode.setCalcCheckDigit(true);
        barcode.setBarcode(value);
        return barcode.getBarcode();
    }

    @Test
    public void eachTypeValidatesItsValuesAndCheckDigit() {
        BarcodeLogic ean = BarcodeLogicFactory.build(BarcodeType.EAN);
        BarcodeLogic upcA = BarcodeLogicFactory.build(BarcodeType.UPCA);
        BarcodeLogic upcE = BarcodeLogicFactory.build(BarcodeType.UPCE);
        BarcodeLogic isbn = BarcodeLogicFactory.build(BarcodeType.ISBN);
        BarcodeLogic code39 = BarcodeLogicFactory.build(BarcodeType.Code39);
        // Each row is a logic, a value and whether validBarcode must accept it; Code39 refuses
        // '#', a '*' inside the value and a value of 256 characters.
        Object[][] cases = {
                {ean, "96385074", true}, {ean, "96385075", false}, {ean, "4006381333931", true},
                // EAN-8 and EAN-13 with an add-on: the check digit is the eighth or thirteenth.
                {ean, "9638507412", true}, {ean, "400638133393112", true},
                {ean, "4006381333932", false}, {ean, "400638133393", false}, {ean, "9638507A", false},
                {upcA, "036000291452", true}, {upcA, "036000291453", false}, {upcA, "123457", false},
                {upcE, "123457", true}, {upcE, "123456", true}, {upcE, "036000291452", false},
                {isbn, "9780306406157", true}, {isbn, "9780306406158", false}, {isbn, "96385074", false},
                {code39, "abc-1 $/+%.", true}, {code39, "*AB*", true}, {code39, "A*B", false}, {code39, "A#B", false},
                {code39, new String(new char[256]).replace('\0', 'A'), false},
        };
        for (Object[] c : cases) {
            // The message names the logic's class and the value, so a failing row can be found in
            // the table.
            assertEquals(c[0].getClass().getSimpleName() + " " + c[1], c[2],
                    ((BarcodeLogic) c[0]).validBarcode((String) c[1], true));
        }

        // With the check digit option the missing digit is appended and a complete value is kept.
        assertEquals("96385074", withCheckDigit(BarcodeType.EAN, "9638507"));
        // "400638133393" alone was refused above, yet with the option it gains the check digit 1.
        assertEquals("4006381333931", withCheckDigit(BarcodeType.EAN, "400638133393"));
        // A value that already ends in a correct check digit is not given a second one.
        assertEquals("96385074", withCheckDigit(BarcodeType.EAN, "96385074"));
        assertEquals("036000291452", withCheckDigit(BarcodeType.UPCA, "03600029145"));
        assertEquals("123457", withCheckDigit(BarcodeType.UPCE, "12345"));
        assertEquals("9780306406157", withCheckDigit(BarcodeType.ISBN, "978030640615"));
        assertEquals("ABC-1", withCheckDigit(BarcodeType.Code39, "abc-1"));

        // A '*' typed at either end is the start/stop character itself, drawn once.
        assertEquals(modules(code39, "AB"), modules(code39, "*AB*"));
    }

    @Test
    public void code128ChoosesTheCodeSetAndCheckSymbol() {
        BarcodeLogic code128 = BarcodeLogicFactory.build(BarcodeType.Code128);
        // Start codes for sets A, B and C and the stop pattern as module strings: each symbol
        // takes 11 modules and the stop 13, so "1234" is 4 * 11 + 13 = 57 modules.
        String startA = "11010000100", startB = "11010010000", startC = "11010011100", stop = "1100011101011";
        // An even count of digits: set C, pairs 12 and 34, check (105 + 12 + 2 * 34) % 103 = 82.
        assertEquals(startC + "10110011100" + "10001011000" + "10010011110" + stop, modules(code128, "1234"));
        // Upper case: set A, check (103 + 33 + 2 * 34 + 3 * 35) % 103 = 0.
        String upper = modules(code128, "ABC");
        // With three data symbols the check symbol is the last 11 modules before the stop, here
        // the pattern for the value 0 worked out above.
        assertTrue(upper, upper.startsWith(startA) && upper.endsWith("11011001100" + stop));
        // Lower case: set B, check (104 + 65 + 2 * 66 + 3 * 67) % 103 = 90.
        String lower = modules(code128, "abc");
        assertTrue(lower, lower.startsWith(startB) && lower.endsWith("11011110110" + stop));
        // Three digits are an odd count, so set C is not chosen and set A is.
        assertTrue(modules(code128, "123").startsWith(startA));
        // One lower-case letter among digits is enough to take set B.
        assertTrue(modules(code128, "12a4").startsWith(startB));
        // Set A holds no `, {, |, } or ~, so upper case with one of them takes set B.
        assertTrue(modules(code128, "AB~").startsWith(startB));
        assertTrue(code128.validBarcode("Mixed Case 128!", true));
        // A single non-ASCII letter makes the whole value invalid.
        assertFalse(code128.validBarcode("caf\u00e9", true));
    }

    @Test
    public void msiAddsTheCheckDigitsTheSettingChooses() {
        // The check characters follow the setting, with setting 6 adding none, and so does the
        // symbol name.
        String[][] kinds = {
                // setting, check characters after "12345678", symbol
                {"0", "2", "MSI_-10"}, {"1", "5", "MSI_-11I"}, {"2", "9", "MSI_-11N"}, {"3", "22", "MSI_-1010"},
                {"4", "55", "MSI_-1110I"}, {"5", "97", "MSI_-1110N"}, {"6", "", "MSI_"},
        };
        for (String[] kind : kinds) {
            // The logic is built after the setting changes, so it reads the new check digit kind.
            setting(prefs().putString("msicheckdigit", kind[0]));
            BarcodeLogic msi = BarcodeLogicFactory.build(BarcodeType.MSI);
            RecordingCanvas canvas = new RecordingCanvas(10, 10);
            String bits = modules(msi, "12345678", canvas);
            assertEquals("setting " + kind[0], "12345678" + kind[1] + "\n", canvas.texts.toString());
            // The width is a 3-module start, 12 modules per digit including check digits, and a
            // 4-module stop; for setting 3 that is 3 + 12 * 10 + 4 = 127.
            assertEquals(3 + 12 * (8 + kind[1].length()) + 4, bits.length());
            // The symbol name depends only on the setting here, so a blank Barcode is enough to
            // read it.
            assertEquals(kind[2], msi.getSymbol(new Barcode()));
        }
        // This logic is built with setting 6 still in force; validity is digits only, whatever the
        // check kind.
        BarcodeLogic msi = BarcodeLogicFactory.build(BarcodeType.MSI);
        assertTrue(msi.validBarcode("0123456789", true));
        assertFalse(msi.validBarcode("12A4", true));
    }

    @Test
    public void itfPadsOddLengthsAndCanRequireItf14() {
        BarcodeLogic itf = BarcodeLogicFactory.build(BarcodeType.ITF);
        assertTrue(itf.validBarcode("12345", true));
        assertFalse(itf.validBarcode("12A45", true));
        // validConstraints needs an even count of digits, while validBarcode accepts the odd
        // "12345".
        assertTrue(itf.validConstraints("1234"));
        assertFalse(itf.validConstraints("12345"));

        // Setting 0 pads with a leading zero, so the bars are those of "012345".
        assertEquals(modules(itf, "012345"), modules(itf, "12345"));
        // Setting 1 pairs the last digit with five narrow spaces: "5" is wide, narrow, wide, narrow,
        // narrow in the bars; then the stop, the quiet zone and the bearer bar's width.
        setting(prefs().putString("itfunevencharpadding", "1"));
        // Setting 1 changes how the odd digit is paired, so the symbol differs from the
        // zero-padded one.
        String padded = modules(itf, "12345");
        assertNotEquals(modules(itf, "012345"), padded);
        assertTrue(padded, padded.endsWith("11101011101010" + "11101" + "00000000000000000000"));

        // The padding setting stays committed; enforcing ITF-14 then refuses "1234" in both checks
        // and accepts the 14-digit value.
        setting(prefs().putBoolean("itfenforceitf14", true));
        assertFalse(itf.validBarcode("1234", true));
        assertFalse(itf.validConstraints("1234"));
        assertTrue(itf.validBarcode("15400141288763", true));
        assertTrue(itf.validConstraints("15400141288763"));
    }

    @Test
    public void automaticTakesTheFirstTypeThatAcceptsTheValue() {
        // The cast relies on the factory returning BarcodeLogicAutomatic for the Automatic type,
        // which offers getBarcodeType.
        BarcodeLogicAutomatic auto = (BarcodeLogicAutomatic) BarcodeLogicFactory.build(BarcodeType.Automatic);
        // Each row pairs a value with the type Automatic picks: "12345" passes ITF's validBarcode
        // above but not its validConstraints, and here goes to Code39, while the value with é fits
        // no type and yields Automatic itself.
        Object[][] cases = {
                {"96385074", BarcodeType.EAN}, {"9780306406157", BarcodeType.EAN},
                {"036000291452", BarcodeType.UPCA}, {"123457", BarcodeType.UPCE}, {"123456", BarcodeType.ITF},
                {"1234", BarcodeType.ITF},
                {"12345", BarcodeType.Code39}, {"ABC-1", BarcodeType.Code39}, {"abc", BarcodeType.Code128},
                {"caf\u00e9", BarcodeType.Automatic},
        };
        for (Object[] c : cases) {
            assertEquals((String) c[0], c[1], auto.getBarcodeType((String) c[0], true));
            // A value is valid for Automatic exactly when some concrete type was found for it.
            assertEquals((String) c[0], c[1] != BarcodeType.Automatic, auto.validBarcode((String) c[0], true));
        }
        Barcode barcode = new Barcode();
        barcode.setBarcode("abc");
        // A new Barcode with no type set takes its symbol from the value, as Automatic picks it.
        assertEquals("CODE_128", barcode.getSymbol());
        barcode.setBarcode("96385074");
        assertEquals("EAN", barcode.getSymbol());
    }

    @Test
    public void findTypeMapsTypeNamesToSpinnerPositions() {
        // Names match ignoring case and surrounding spaces, and names such as JAN and ITF-14 map
        // to a type's position.
        Object[][] cases = {
                {"EAN-13", 0}, {" jan ", 0}, {"Code 39", 1}, {"UPC-A", 2}, {"upce", 3}, {"ISBN", 4},
                {"CODE_128", 5}, {"Automatic", 6}, {"MSI", 7}, {"ITF-14", 8}, {"QR code", 9},
        };
        for (Object[] c : cases) {
            assertEquals((String) c[0], c[1], Barcode.findType((String) c[0], 9));
        }
        for (int id = 0; id < 9; id++) {
            // Each position from 0 to 8 round-trips through its type's enum name, so findType and
            // typeIDtoBarcodeType agree.
            assertEquals(id, Barcode.findType(BarcodeLogic.typeIDtoBarcodeType(id).name(), -1));
        }
    }
}
