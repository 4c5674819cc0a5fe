/*
 * Tests CSV import from line splitting up to saved rows. HelperMethods finds the separator and
 * splits quoted fields. CSVRowFormat maps a format choice and the text to column positions.
 * BatchSaveHelper saves the rows, which are read back through TestSupport.storedRows. Each table
 * row states a whole column mapping as one string, with -1 for a column that is not there.
 */
package uk.co.norlatix.barcodearchitect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norlatix.barcodearchitect.TestSupport.storedRows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {

    @Test
    public void splitAndFindSeparatorKeepQuotedSeparators() {
        // Each quoted field keeps its separator and its quotes through split. When a line holds
        // both '|' and ',' outside quotes, ',' is expected. A line with no separator gives back
        // the '#' passed as the fallback.
        String[][] table = {
                // line, expected separator, expected fields joined by " / "
                {"5012345678900,\"Tea, green\",x", ",", "5012345678900 / \"Tea, green\" / x"},
                {"5012345678900\t\"Tea\tgreen\"\tx", "\t", "5012345678900 / \"Tea\tgreen\" / x"},
                {"5012345678900|\"Tea|green\"|x", "|", "5012345678900 / \"Tea|green\" / x"},
                {"5012345678900;\"Tea;green\";x", ";", "5012345678900 / \"Tea;green\" / x"},
                {"5012345678900|a,b", ",", "5012345678900|a / b"},
                {"5012345678900", "#", "5012345678900"},
        };
        for (String[] row : table) {
            char sep = HelperMethods.findSeparator(row[0], '#');
            assertEquals(row[0], row[1].charAt(0), sep);
            assertEquals(row[0], row[2], String.join(" / ", HelperMethods.split(row[0], sep)));
        }
        // stripQuotes removes only the surrounding quotes and leaves the inner separator.
        assertEquals("Tea|green", HelperMethods.stripQuotes("\"Tea|green\""));
    }

    /** Runs CSVRowFormat and gives "barcode,type,desc1,desc2,defaultType,multi,hasHeader". */
    private static String columns(int format, String header, String data) {
        CSVRowFormat f = new CSVRowFormat(format, header, data);
        return f.getRowBarcode() + "," + f.getRowBarcodeType() + "," + f.getRowDesc1() + "," + f.getRowDesc2() + ","
                + f.getDefaultBarcodeType() + "," + f.getMultiBarcodesPerLine() + "," + f.getHasHeaderRow();
    }

    @Test
    public void headerWordsFindTheColumns() {
        // Format 0 reads the first line as a header, so "Description,Barcode" puts the barcode at
        // 1 and the description at 0. A type word such as EAN13 sets the default type to 0 instead
        // of 6. An empty header still gives barcode 0 and type 1.
        String[][] table = {
                {"Description,Barcode", "1,-1,0,-1,6,false,true"},
                {"Title|Barcode|Title 2", "1,-1,0,2,6,false,true"},
                {"code;style;desc;desc 2", "0,1,2,3,6,false,true"},
                {"Desc 2\tFormat\tItem\tDescription", "2,1,3,0,6,false,true"},
                {"Name,EAN13,Type", "1,2,-1,-1,0,false,true"},
                {"\"Scan\",\"Title\"", "0,-1,1,-1,6,false,true"},
                {"", "0,1,-1,-1,6,false,true"},
        };
        for (String[] row : table) {
            assertEquals(row[0], row[1], columns(0, "First line is a header", row[0] + "\n1,2\n"));
        }
        // getHeaderRow is the first line together with its line break.
        assertEquals("Description,Barcode\n", new CSVRowFormat(0, "x", "Description,Barcode\n").getHeaderRow());
    }

    @Test
    public void detectColumnsAndSeveralPerLine() {
        // Format 1 guesses the columns from the data alone, so hasHeader is false. For example, a
        // tab line with the number second gives barcode 1 and description 0.
        String[][] table = {
                {"5012345678900,EAN,Tea,Green\nABC123,Code 128,Box,Red\n", "0,1,2,3,6,false,false"},
                {"5012345678900|Tea\n", "0,-1,1,-1,6,false,false"},
                {"ABC-1;Pen;Blue\n", "0,-1,1,2,6,false,false"},
                {"Tea\t5012345678900\nCoffee\t4006381333931\n", "1,-1,0,-1,6,false,false"},
                // An empty quoted field, or a lone quote, is read as it is.
                {"5012345678900,\"\",Tea\n", "0,-1,1,2,6,false,false"}, {"\"\n", "0,-1,-1,-1,6,false,false"},
        };
        for (String[] row : table) {
            assertEquals(row[0], row[1], columns(1, "Detect columns", row[0]));
        }

        CSVRowFormat multi = new CSVRowFormat(2, "Several barcodes per line", "5012345678900,4006381333931\n");
        assertFalse(multi.getHasHeaderRow());
        assertEquals("", multi.getHeaderRow());
        // For format 2 a data row is only the barcode; the type and descriptions are dropped.
        assertEquals("5012345678900", multi.getCSVDataRow("5012345678900", "EAN", "Tea", "", ','));
        // Saved, the line's two values are two barcodes of the type chosen.
        BatchSaveHelper helper = new BatchSaveHelper(RuntimeEnvironment.getApplication(),
                "5012345678900,4006381333931\n", 0, "Several barcodes per line", 2, false);
        assertTrue(helper.importData(null));
        // Type 0 comes from the third constructor argument. storedRows sorts its result, so the
        // order of the values within the line does not show.
        assertEquals(List.of("4006381333931|0||", "5012345678900|0||"), storedRows());
    }

    @Test
    public void presetsOfTheFormatSpinnerFitCsvRowFormat() {
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.csvFormatE);
        String[] expected = {"0,-1,1,-1,6,false,false", "0,1,2,-1,6,false,false", "0,-1,1,2,6,false,false",
                "0,1,2,3,6,false,false"};
        // Positions 3 to 6 are presets whose entry text is itself the header row; positions 0 to 2
        // are the header, detect and several-per-line modes tested above.
        assertEquals(7, entries.length);
        for (int i = 3; i < entries.length; i++) {
            assertEquals(entries[i], expected[i - 3], columns(i, entries[i], ""));
            assertEquals(entries[i] + "\n", new CSVRowFormat(i, entries[i], "").getHeaderRow());
        }
        // Preset 6 has all four columns, so a data row joins all four with the separator given.
        assertEquals("5012345678900|EAN|Tea|Green",
                new CSVRowFormat(6, entries[6], "").getCSVDataRow("5012345678900", "EAN", "Tea", "Green", '|'));
    }

    @Test
    public void typeColumnOverridesTheDefaultType() {
        Context context = RuntimeEnvironment.getApplication();
        // Preset "Barcode,Type,Description"; the default type is 0 (EAN).
        BatchSaveHelper helper = new BatchSaveHelper(context,
                "ABC123|Code 128|Box\n5012345678900||Tea\nXYZ|Code 39|\"Crate|large\"\n", 0, "Barcode,Type,Description", 4, false);
        assertTrue(helper.importData(null));
        assertEquals(3, helper.getSavedCount());
        assertEquals("", helper.getRemainingLines());
        // Type words map to numbers, Code 128 to 5 and Code 39 to 1, and an empty type falls back
        // to 0. The quoted "Crate|large" is stored without its quotes, hence the extra '|' in the
        // joined row.
        assertEquals(List.of("5012345678900|0|Tea|", "ABC123|5|Box|", "XYZ|1|Crate|large|"), storedRows());

        // A type word in the header is the default for rows without a type column.
        helper = new BatchSaveHelper(context, "Title;Code 39\nPen;Q1\n", 6, "First line is a header", 0, false);
        assertTrue(helper.importData(null));
        // The default type 6 passed in gives way to the header's Code 39, which is type 1.
        assertTrue(storedRows().contains("Q1|1|Pen|"));
    }

    @Test
    public void cancelAndEmptyTextKeepTheUnsavedLines() {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder text = new StringBuilder("Barcode,Description\n");
        for (int i = 0; i < 25; i++) {
            text.append("A").append(i).append(",Item ").append(i).append('\n');
        }
        BatchSaveHelper helper = new BatchSaveHelper(context, text.toString(), 6, "First line is a header", 0, false);
        // Go on until 10 barcodes are saved, then cancel.
        assertFalse(helper.importData((progress, total) -> progress < 10));
        assertEquals(R.string.csv_canceled_mid, helper.getErrorMessageId());
        assertEquals(10, helper.getSavedCount());
        String[] left = HelperMethods.splitToLines(helper.getRemainingLines()).toArray(new String[0]);
        // 16 lines are left: the header and the 15 unsaved rows, A10 to A24.
        assertEquals(16, left.length);
        assertArrayEquals(new String[]{"Barcode,Description", "A10,Item 10"}, new String[]{left[0], left[1]});
        assertEquals("A24,Item 24", left[15]);
        assertEquals(10, storedRows().size());

        // Text with no data rows, whether empty or header only, fails with csv_empty.
        for (String empty : new String[]{"", "Barcode,Description\n"}) {
            helper = new BatchSaveHelper(context, empty, 6, "First line is a header", 0, false);
            assertFalse(helper.importData(null));
            assertEquals(R.string.csv_empty, helper.getErrorMessageId());
        }
    }
}
