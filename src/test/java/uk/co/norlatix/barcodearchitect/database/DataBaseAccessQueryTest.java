/*
 * Checks DataBaseAccess.fetchAllData: every sort order that the listsortorder setting picks, and
 * the search text matched against the descriptions and the barcode. The setup saves four rows
 * whose barcodes, descriptions and save order sort differently under each key. It then marks one
 * row used without change and edits another, so the used, created and changed times each give
 * their own order. Each case commits the setting and reloads Settings before querying, and ids
 * reads the cursor's _id column in result order.
 */
package uk.co.norlatix.barcodearchitect.database;

import static org.junit.Assert.assertEquals;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;

import android.content.Context;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.norlatix.barcodearchitect.Settings;

/** The search and every sort order of fetchAllData, with the order chosen through the stored setting. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseAccessQueryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DataBaseAccess db = new DataBaseAccess(app);
    /**
     * Row ids from the setup, named in save order.
     */
    private int a, b, c, d;

    @Before
    public void saveFourBarcodes() throws InterruptedException {
        // Saved a, b, c, d one after another; then b is saved unchanged (used) and a's description is edited.
        a = add("Bravo", "z-note", "30", 6);
        b = add("Delta", "x-note", "10", 6);
        c = add("Alpha", "y-note", "40", 6);
        d = add("Charlie", "w-note", "20", 6);
        db.open();
        // Saving b's fetched record unchanged moves its last-used time but not its last-change
        // time, as sort orders 0 and 6 show.
        db.updateData(db.fetchDataByID(b));
        // The pause puts a's edit strictly after b's update, so the two timestamps cannot tie.
        Thread.sleep(3);
        // Only a trailing space is added, so a keeps its place in the description order.
        db.updateDescription(a, "Bravo ");
    }

    @After
    public void close() {
        db.close();
    }

    private List<Integer> ids(String query) {
        List<Integer> ids = new ArrayList<>();
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor cursor = db.fetchAllData(query)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            }
        }
        return ids;
    }

    @Test
    public void everySortOrder() {
        // For example, the barcode order is b 10, d 20, a 30, c 40; least recently changed puts b
        // first because its unchanged save left its change time alone, and a last because of its
        // edit.
        Object[][] table = {
                {"0", Arrays.asList(a, b, d, c)},   // most recently used
                {"1", Arrays.asList(b, d, a, c)},   // barcode
                {"2", Arrays.asList(c, a, d, b)},   // description
                {"3", Arrays.asList(d, b, c, a)},   // description 2
                {"4", Arrays.asList(a, b, c, d)},   // oldest created first
                {"5", Arrays.asList(d, c, b, a)},   // newest created first
                {"6", Arrays.asList(b, c, d, a)},   // least recently changed
                {"7", Arrays.asList(a, d, c, b)},   // most recently changed
        };
        for (Object[] row : table) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listsortorder", (String) row[0]).commit();
            Settings.getInstance().reload(app);
            assertEquals("sort order " + row[0], row[1], ids(null));
        }
    }

    @Test
    public void searchMatchesDescriptionDescription2AndBarcode() {
        // Created order fixes the order of the results, so each search case compares a plain
        // subsequence of a, b, c, d.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listsortorder", "4").commit();
        Settings.getInstance().reload(app);
        // "0" occurs in every barcode, so it matches all four rows; an empty or null query applies
        // no filter.
        Object[][] table = {
                {"charl", Arrays.asList(d)},        // description, any case
                {"X-NO", Arrays.asList(b)},         // description 2
                {"0", Arrays.asList(a, b, c, d)},   // barcode
                {"", Arrays.asList(a, b, c, d)},
                {null, Arrays.asList(a, b, c, d)},
        };
        for (Object[] row : table) {
            assertEquals("query " + row[0], row[1], ids((String) row[0]));
        }
    }
}
