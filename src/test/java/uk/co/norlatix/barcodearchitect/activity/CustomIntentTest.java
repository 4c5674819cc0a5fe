/*
 * Plays another app sending the app's show, create and open intents to
 * CustomIntentHandlerActivity, and follows each intent into the screen it starts. Show stores a
 * temporary barcode from the intent's text, format and title, opens FullscreenActivity on it and
 * deletes it when the result comes back; create opens BarcodeEditActivity filled in; open starts
 * the list; anything else makes the handler finish at once. The handler stays open until the
 * result from the screen it started is delivered to it.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;
import static uk.co.norlatix.barcodearchitect.TestSupport.row;
import static uk.co.norlatix.barcodearchitect.TestSupport.storedRows;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import uk.co.norlatix.barcodearchitect.BCAIntent;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerAdapter;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerTabFragment;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;

/** The test plays the other app: it starts CustomIntentHandlerActivity with the app's intents. */
@RunWith(RobolectricTestRunner.class)
public class CustomIntentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every intent from this helper carries the title Greeting, which the handler stores or fills
     * in as the description.
     */
    private CustomIntentHandlerActivity start(String action, String text, String format) {
        Intent intent = new Intent(action).putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(BCAIntent.EXTRA_FORMAT, format).putExtra(Intent.EXTRA_TITLE, "Greeting");
        return Robolectric.buildActivity(CustomIntentHandlerActivity.class, intent).setup().get();
    }

    @Test
    public void showDisplaysBarcodeFullScreenAndDeletesItAfter() {
        // A kept barcode made before the show, to prove the later delete removes only the
        // temporary row.
        int saved = add("Saved", "", "12345670", 0);
        // Oldest created first, so the temporary barcode is the second page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listsortorder", "4").commit();
        // Reloads so the Settings instance picks up the sort order just written.
        Settings.getInstance().reload(app);

        CustomIntentHandlerActivity handler = start(BCAIntent.ACTION_SHOW, "HELLO", "code_39");
        ShadowActivity.IntentForResult full = shadowOf(handler).getNextStartedActivityForResult();
        assertEquals(FullscreenActivity.class.getName(), full.intent.getComponent().getClassName());
        // The full screen learns which row to show from its _id extra, and that row is the
        // temporary barcode.
        int temp = full.intent.getIntExtra("_id", 0);
        BarcodeRecord rec = row(temp);
        assertEquals("HELLO", rec.barcode);
        assertEquals("Greeting", rec.description1);

        // The full screen opens at the temporary barcode.
        FullscreenActivity screen = Robolectric.buildActivity(FullscreenActivity.class, full.intent).setup().get();
        ViewPager2 pager = screen.findViewById(R.id.barcodepager);
        // The fragment for the pager's current page must hold the temporary row, so the screen did
        // not simply open at the first page, which holds the saved barcode.
        assertEquals(temp, ((BarcodePagerTabFragment) ((BarcodePagerAdapter) pager.getAdapter())
                .createFragment(pager.getCurrentItem())).getBarcodeID());

        // Only the result from the full screen ends the handler and deletes the temporary row; the
        // saved row stays.
        shadowOf(handler).receiveResult(full.intent, Activity.RESULT_OK, null);
        assertTrue(handler.isFinishing());
        assertNull(row(temp));
        assertNotNull(row(saved));
    }

    @Test
    public void showRecreatedFromSavedStateNeitherRepeatsNorKeepsTheBarcode() {
        // No format extra, so the stored type is the fallback shown in the format table.
        Intent intent = new Intent(BCAIntent.ACTION_SHOW).putExtra(Intent.EXTRA_TEXT, "HELLO");
        ActivityController<CustomIntentHandlerActivity> controller =
                Robolectric.buildActivity(CustomIntentHandlerActivity.class, intent).setup();
        ShadowActivity.IntentForResult full = shadowOf(controller.get()).getNextStartedActivityForResult();

        // The process ends while the full screen shows, and the handler comes back from its state.
        Bundle state = new Bundle();
        // State of the first handler, which has already stored the row and started the full
        // screen.
        controller.saveInstanceState(state);
        CustomIntentHandlerActivity handler =
                Robolectric.buildActivity(CustomIntentHandlerActivity.class, intent).setup(state).get();
        // The rebuilt handler starts nothing new and adds no row: the one stored row is the first
        // handler's.
        assertNull(shadowOf(handler).getNextStartedActivityForResult());
        assertEquals(1, storedRows().size());

        // The result reaches the rebuilt handler, which still knows the temporary row from the
        // saved state and deletes it.
        shadowOf(handler).receiveResult(full.intent, Activity.RESULT_OK, null);
        assertTrue(handler.isFinishing());
        assertEquals(List.of(), storedRows());
    }

    @Test
    public void createOpensEditorFilledIn() {
        CustomIntentHandlerActivity handler = start(BCAIntent.ACTION_CREATE, "HELLO", "code_39");
        ShadowActivity.IntentForResult edit = shadowOf(handler).getNextStartedActivityForResult();
        assertEquals(BarcodeEditActivity.class.getName(), edit.intent.getComponent().getClassName());

        ActivityController<BarcodeEditActivity> controller = Robolectric.buildActivity(BarcodeEditActivity.class, edit.intent).setup();
        BarcodeEditActivity editor = controller.get();
        assertEquals("HELLO", ((EditText) editor.findViewById(R.id.barcode_edit)).getText().toString());
        assertEquals("Greeting", ((EditText) editor.findViewById(R.id.barcode_desc)).getText().toString());
        // code_39 selects position 1 of the editor's type list.
        assertEquals(1, ((Spinner) editor.findViewById(R.id.barcode_type_cbo)).getSelectedItemPosition());

        // Copy saves the barcode; the editor, recreated (say on rotation), saves that same row again.
        shadowOf(editor).clickMenuItem(8);
        // The second save comes from a fresh editor; a single stored row shows it updated the same
        // record rather than adding one.
        controller.recreate();
        shadowOf(controller.get()).clickMenuItem(10);
        assertEquals(List.of("HELLO|1|Greeting|"), storedRows());

        shadowOf(handler).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void openShowsListAndBadIntentsClose() {
        CustomIntentHandlerActivity handler = start(BCAIntent.ACTION_OPEN, null, null);
        Intent list = shadowOf(handler).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeListActivity.class.getName(), list.getComponent().getClassName());
        // The handler waits for the list's result instead of closing.
        assertFalse(handler.isFinishing());

        // Missing text, blank text, an unknown action and no action at all: each must close the
        // handler without starting a screen.
        String[][] closing = {
                {BCAIntent.ACTION_SHOW, null}, {BCAIntent.ACTION_SHOW, "  "},
                {"uk.co.norlatix.barcodearchitect.intent.ACTION_OTHER", "HELLO"}, {null, "HELLO"}};
        for (String[] c : closing) {
            handler = start(c[0], c[1], null);
            assertTrue(c[0] + "/" + c[1], handler.isFinishing());
            assertNull(shadowOf(handler).getNextStartedActivityForResult());
        }
        // Nothing was stored along the way, so not even the first row id exists.
        assertNull(row(1));
    }

    /** Each FORMAT name, in any case, gives the same type when shown (stored row) and when created (editor). */
    @Test
    public void formatNamesMapToTypes() {
        // Names match in any case; null and an unknown name such as qr both give type 6, the same
        // as AUTO.
        Object[][] table = {
                {"ean", 0}, {"CODE_39", 1}, {"upca", 2}, {"UPCE", 3}, {"isbn", 4}, {"Code_128", 5},
                {"AUTO", 6}, {"msi", 7}, {"ITF", 8}, {null, 6}, {"qr", 6}};
        for (Object[] row : table) {
            String format = (String) row[0];
            CustomIntentHandlerActivity shown = start(BCAIntent.ACTION_SHOW, "12345670", format);
            // Each pass leaves its own temporary row, since no result is delivered; the id read
            // here is that pass's row.
            int temp = shadowOf(shown).getNextStartedActivityForResult().intent.getIntExtra("_id", 0);
            assertEquals(format, row[1], row(temp).code_type);

            // The same format sent through create must select the same position in the editor's
            // type list.
            Intent edit = shadowOf(start(BCAIntent.ACTION_CREATE, "12345670", format))
                    .getNextStartedActivityForResult().intent;
            BarcodeEditActivity editor = Robolectric.buildActivity(BarcodeEditActivity.class, edit).setup().get();
            assertEquals(format, row[1],
                    ((Spinner) editor.findViewById(R.id.barcode_type_cbo)).getSelectedItemPosition());
        }
    }
}
