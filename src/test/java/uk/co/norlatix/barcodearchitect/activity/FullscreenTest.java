/*
 * Drives the full-screen barcode pager from every entry point and checks which barcode each one
 * opens on. Before each test, store writes three barcodes whose last-used times rise, so the list
 * shows CODE-THREE first and CODE-ONE last. open checks that an intent targets FullscreenActivity,
 * starts that activity, confirms that the pager holds all three codes, and reads the shown page
 * through shown. ShareExportTest reuses store, and it supplies the contextMenu and pick helpers
 * used here.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.TestSupport;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerAdapter;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerTabFragment;
import uk.co.norlatix.barcodearchitect.view.BarcodeSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    /**
     * The order of these codes is the order in which they are saved; the list reverses it, so row
     * 0 holds CODES[2].
     */
    static final String[] CODES = {"CODE-ONE", "CODE-TWO", "CODE-THREE"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in place by store with the database ids of CODES, index for index.
     */
    private final int[] ids = new int[CODES.length];

    /**
     * Stores the settings given as key, value pairs, then the barcodes (Code 128) with rising
     * last-used times, so the list shows the last first.
     */
    public static int[] store(Context ctx, int[] ids, String... prefs) {
        // Reads prefs in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < prefs.length; i += 2) {
            // commit writes synchronously, so the reload below sees every pair.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(prefs[i], prefs[i + 1]).commit();
        }
        // Settings is a singleton read by the activities, so stored preferences take effect only
        // after this reload.
        Settings.getInstance().reload(ctx);
        // Passing an empty array adds no barcodes, which lets tests change settings alone. An
        // array longer than CODES throws on CODES[i].
        for (int i = 0; i < ids.length; i++) {
            ids[i] = TestSupport.add("Desc " + i, "", CODES[i], 5);
        }
        return ids;
    }

    @Before
    public void setUp() {
        store(app, ids);
    }

    /** The barcode view of the page shown. */
    private static BarcodeSurfaceView shown(FullscreenActivity fs) {
        // Runs pending main-looper work so that the pager has created and laid out the current
        // page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = fs.findViewById(R.id.barcodepager);
        BarcodePagerTabFragment page = (BarcodePagerTabFragment)
                ((BarcodePagerAdapter) pager.getAdapter()).createFragment(pager.getCurrentItem());
        // requireView throws if the page fragment has no view yet.
        return page.requireView().findViewById(R.id.inc_fullscreen_ref);
    }

    /** Starts the full screen with the intent the app started and checks the page shown. */
    private FullscreenActivity open(Intent started, String expectedCode) {
        // Fails early if the intent goes to a different screen, so the page check below always
        // runs on the full-screen activity.
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        FullscreenActivity fs = Robolectric.buildActivity(FullscreenActivity.class, started).setup().get();
        // The pager always holds every stored barcode; only the starting page depends on the entry
        // point.
        assertEquals(CODES.length, ((ViewPager2) fs.findViewById(R.id.barcodepager)).getAdapter().getItemCount());
        assertEquals(expectedCode, shown(fs).getBarcode().getBarcode());
        return fs;
    }

    @Test
    public void listAndEditorOpenFullScreenAtChosenBarcode() {
        // Row order is newest first: row 0 is CODE-THREE and row 2 is CODE-ONE.
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // Gallery: every barcode, from the first row (the most recently used)
        shadowOf(list).clickMenuItem(15);
        open(shadowOf(list).getNextStartedActivity(), CODES[2]);

        // context menu Full screen on the middle row
        ShareExportTest.contextMenu(list, 1, R.string.menu_fullscreen);
        open(shadowOf(list).getNextStartedActivity(), CODES[1]);

        // a row tap with list action "View"
        store(app, new int[0], "listaction", "View");
        ListView lv = list.findViewById(R.id.barcode_list);
        // Row 2 is CODE-ONE, so its id is ids[0].
        lv.performItemClick(lv.getChildAt(2), 2, ids[0]);
        open(shadowOf(list).getNextStartedActivity(), CODES[0]);

        // the editor's Full screen
        Intent edit = new Intent(app, BarcodeEditActivity.class).putExtra("_id", ids[1]);
        BarcodeEditActivity editor = Robolectric.buildActivity(BarcodeEditActivity.class, edit).setup().get();
        shadowOf(editor).clickMenuItem(6);
        open(shadowOf(editor).getNextStartedActivity(), CODES[1]);
    }

    @Test
    public void longPressMenuActsOnShownPage() {
        Intent intent = new Intent(app, FullscreenActivity.class).putExtra("_id", ids[0]);
        // Stored before opening, so the copied image is made at this size setting.
        store(app, new int[0], "barcodesize", "1");
        FullscreenActivity fs = open(intent, CODES[0]);
        // swipe to the first page: the last stored
        ((ViewPager2) fs.findViewById(R.id.barcodepager)).setCurrentItem(0, false);
        View surface = shown(fs);
        assertEquals(CODES[2], ((BarcodeSurfaceView) surface).getBarcode().getBarcode());

        // long-press the barcode: Share, Export, Copy and Close for the page shown
        assertTrue(surface.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Share, Export, Copy and Close.
        assertEquals(4, menu.getListView().getCount());
        ShareExportTest.pick(menu, fs.getString(R.string.menu_copy));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries an image file URI rather than text, and its label is the code of the
        // page shown.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getUri() != null);
        assertEquals(CODES[2], cm.getPrimaryClip().getDescription().getLabel());

        // The menu closes after each pick, so it is long-pressed again before choosing Close.
        assertTrue(surface.performLongClick());
        ShareExportTest.pick(ShadowAlertDialog.getLatestAlertDialog(), fs.getString(R.string.menu_close));
        assertTrue(fs.isFinishing());
    }
}
