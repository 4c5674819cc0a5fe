/*
 * Checks the list exports that ExportFactory builds from a fetchAllData cursor: CSV as kind 2 and
 * HTML without images as kind 0 and with images as kind 1, plus the export postfix kinds. settings
 * commits the showdescription2 and exportpostfix preferences and reloads Settings, which decides
 * the columns and the postfix. export opens the database, writes the export to memory twice and
 * closes the database in every case. The saved barcode holds quotes, a comma and angle brackets,
 * so both CSV and HTML escaping are exercised.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;

import android.content.Context;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

/**
 * The rules of the list export: the CSV columns and quoting, the HTML table with and without
 * images, and the export file name postfix kinds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportListTest {
    /**
     * Rows are split on the platform line separator, which the CSV export puts between rows.
     */
    private static final String NL = System.lineSeparator();
    private final Context context = RuntimeEnvironment.getApplication();

    private void settings(boolean showDesc2, String postfix) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("showdescription2", showDesc2).putString("exportpostfix", postfix).commit();
        Settings.getInstance().reload(context);
    }

    private static String write(ExportListBase export) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every byte reach the buffer before it is read, and writeFileData reports
        // success with true.
        assertTrue(export.writeFileData(new PrintStream(out, true)));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Exports the saved barcodes with the given export kind, as the list export task does. Written
     * a second time, the same export gives the same text, first row included.
     */
    private String export(int exportKind) {
        DataBaseAccess db = new DataBaseAccess(context);
        db.open();
        try (Cursor cursor = db.fetchAllData(null)) {
            // The export reads the rows from this open cursor, so the database stays open until
            // both writes end.
            ExportListBase export = ExportFactory.build(cursor, exportKind, null);
            String text = write(export);
            assertEquals(text, write(export));
            return text;
        } finally {
            db.close();
        }
    }

    private static void saveBarcode() {
        // The type argument 1 is exported as CODE_39, as the expected rows show.
        add("say \"hi\", <ok>", "x\"y", "AB-12", 1);
    }

    @Test
    public void csvColumnsWithAndWithoutSecondDescriptionAreQuoted() {
        saveBarcode();
        settings(false, "0");
        String[] lines = export(2).split(NL);
        assertEquals(2, lines.length);
        assertEquals("\"Barcode\",\"Type\",\"Description\",\"Date\"", lines[0]);
        // In CSV every field is quoted and an inner quote doubled; the date may be any non-empty
        // text without quotes.
        assertTrue(lines[1], lines[1].matches("\"AB-12\",\"CODE_39\",\"say \"\"hi\"\", <ok>\",\"[^\"]+\""));

        settings(true, "0");
        lines = export(2).split(NL);
        assertEquals("\"Barcode\",\"Type\",\"Description\",\"Description 2\",\"Date\"", lines[0]);
        assertTrue(lines[1], lines[1].matches("\"AB-12\",\"CODE_39\",\"say \"\"hi\"\", <ok>\",\"x\"\"y\",\"[^\"]+\""));
    }

    @Test
    public void htmlTableWithAndWithoutImages() {
        saveBarcode();
        settings(false, "0");
        String html = export(0);
        String row = "<tr><td>AB-12</td><td>CODE_39</td><td>say &quot;hi&quot;, &lt;ok&gt;</td></tr>" + NL;
        // HTML escapes quotes and angle brackets as entities, and without images no bcimg cell
        // appears.
        assertTrue(html, html.contains("<table id=\"barcodetable\"><tr><th>Barcode</th><th>Type</th><th>Description</th></tr>" + NL + row + "</table>"));
        assertFalse(html, html.contains("bcimg"));
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.endsWith("</body></html>"));

        settings(true, "0");
        html = export(1);
        assertTrue(html, html.contains("<tr><th>Image</th><th>Barcode</th><th>Type</th><th>Description</th><th>Description 2</th></tr>"));
        // With images each row begins with a div of class bcimg holding an inline SVG, and the
        // text cells follow its closing svg tag.
        int image = html.indexOf("<tr><td><div class=\"bcimg\">");
        int svg = html.indexOf("<svg ", image);
        assertTrue(html, image > 0 && svg > image);
        int cells = html.indexOf("</svg>\n</div></td><td>AB-12</td><td>CODE_39</td><td>say &quot;hi&quot;, &lt;ok&gt;</td><td>x&quot;y</td></tr>");
        assertTrue(html, cells > svg);
    }

    @Test
    public void exportPostfixKinds() {
        String[][] kinds = {
                {"0", ""},
                {"1", "-\\d{4}-\\d{2}-\\d{2}"},
                {"2", "-\\d{4}-\\d{2}-\\d{2}-\\d{6}"},
                {"3", "-export"},
        };
        // Each postfix kind is matched by a pattern: 0 nothing, 1 a date, 2 a date with a
        // six-digit time, 3 a fixed suffix.
        for (String[] kind : kinds) {
            settings(false, kind[0]);
            String postfix = Settings.getInstance().getExportPostfix();
            assertTrue(kind[0] + " gave " + postfix, postfix.matches(kind[1]));
        }
    }
}
