/*
 * Checks that DataBaseAccess.updateData moves last_change only when one of the stored fields
 * differs, while last_used moves on every save and created_date never. A row is added, saved back
 * unchanged, then edited one field at a time. Each edit starts from a fresh fetch, so its
 * timestamps are those of the previous save.
 */
package uk.co.norlatix.barcodearchitect.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAccessUpdateTest {

    /**
     * Joins the eight user fields and leaves out the timestamps, so stored content can be compared
     * on its own.
     */
    private static String content(BarcodeRecord r) {
        return r.description1 + "|" + r.description2 + "|" + r.barcode + "|" + r.code_type + "|" + r.text_color
                + "|" + r.bg_color + "|" + r.text_pos + "|" + r.desc_type;
    }

    @Test
    public void updateDataMovesLastChangeOnlyWhenTheContentChanged() throws InterruptedException {
        DataBaseAccess db = new DataBaseAccess(RuntimeEnvironment.getApplication());
        db.open();
        int id = db.addData("Milk", "Aisle 3", "96385074", 0, Color.BLACK, Color.WHITE, 0, 1);
        BarcodeRecord saved = db.fetchDataByID(id);

        // The millisecond pauses keep a moved timestamp strictly greater than the one before.
        Thread.sleep(2);
        db.updateData(saved);
        BarcodeRecord unchanged = db.fetchDataByID(id);
        assertEquals(saved.last_change, unchanged.last_change);
        assertTrue(unchanged.last_used > saved.last_used);

        List<Consumer<BarcodeRecord>> changes = Arrays.asList(
                r -> r.description1 = "Oat milk", r -> r.description2 = "Aisle 4", r -> r.barcode = "4006381333931",
                r -> r.code_type = 4, r -> r.text_color = Color.BLUE, r -> r.bg_color = Color.YELLOW,
                r -> r.text_pos = 1, r -> r.desc_type = 2);
        for (int i = 0; i < changes.size(); i++) {
            // Fetched anew so that each edit changes one field against the stored row, and its
            // last_change is that of the previous save.
            BarcodeRecord edited = db.fetchDataByID(id);
            changes.get(i).accept(edited);
            Thread.sleep(2);
            db.updateData(edited);
            BarcodeRecord stored = db.fetchDataByID(id);
            assertEquals(content(edited), content(stored));
            assertTrue("change " + i, stored.last_change > edited.last_change);
            // No edit, whatever field it touches, changes the creation time.
            assertEquals(edited.created_date, stored.created_date);
        }
        db.close();
    }
}
