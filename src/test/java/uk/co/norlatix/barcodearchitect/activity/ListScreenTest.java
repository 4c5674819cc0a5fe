/*
 * Exercises the main list screen and the screens it opens: the empty state and the menu, how rows
 * show descriptions and dates, search and the back key, settings that apply when the list regains
 * control, the About dialog, and the help dialogs of the list, editor and batch screens. save adds
 * barcodes in order, so later ones are newer. column reads one text view from every adapter row
 * and marks hidden views with "-", so whole columns can be compared as lists. alertTitle runs the
 * main looper before reading the newest alert dialog.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.dialogue.AboutDialogPreference;
import uk.co.norlatix.barcodearchitect.dialogue.BatchHelpDialogFragment;
import uk.co.norlatix.barcodearchitect.dialogue.InfoDialogFragment;

/** The list screen, search, settings with About, and the help dialogs, run through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Saves barcodes one after another, so each has a later time than the one before. */
    private static int[] save(String... descDesc2Barcode) {
        // Takes the strings in threes; integer division drops a trailing one or two strings.
        int[] ids = new int[descDesc2Barcode.length / 3];
        for (int i = 0; i < ids.length; i++) {
            // Each id is stored in call order, so ids[i] matches the i-th triple.
            ids[i] = add(descDesc2Barcode[3 * i], descDesc2Barcode[3 * i + 1], descDesc2Barcode[3 * i + 2], 6);
        }
        return ids;
    }

    /** The text of this view in each list row, or "-" where the row hides it. */
    static List<String> column(Activity activity, int viewId) {
        ListView list = activity.findViewById(R.id.barcode_list);
        List<String> texts = new ArrayList<>();
        // Checks the adapter on every pass, so a list with no adapter gives an empty result
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row, so each text
            // comes from its own row and not from one reused view.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(viewId);
            // Rows show a hidden view as "-", which tells "not shown" apart from an empty text.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
        }
        return texts;
    }

    private static String caption(Activity activity) {
        return ((TextView) activity.findViewById(R.id.options_lbl)).getText().toString();
    }

    private static String alertTitle() {
        // Dialogs are shown through posted work, so the looper must run before the latest alert
        // dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void openAppShowsSavedBarcodesOrTheNoDataText() throws Exception {
        Activity empty = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.list_no_data).getVisibility());
        // With no barcodes the adapter has no rows, or is null, and column returns an empty list
        // either way.
        assertEquals(Arrays.asList(), column(empty, R.id.bc_barcode));
        // The options menu is inflated into a stand-alone MenuBuilder, so the test can read every
        // title in order, including items that are not shown as actions.
        Menu menu = new MenuBuilder(empty);
        empty.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("New", "Search", "Gallery", "Batch import", "Share list", "Export list",
                "Delete barcodes…", "Barcode info", "Settings"), titles);

        // Turns on the second description line before the barcodes are saved and the list is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showdescription2", true).commit();
        Settings.getInstance().reload(app);
        // The first barcode has no description, so its row shows the barcode number in the
        // description column, as the assertion below expects.
        int[] ids = save("", "", "12345670", "Milk", "Dairy", "5012345678900", "Tea", "", "9780201379624");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        // A fixed time long before yesterday, so the row falls into the plain-date case rather
        // than Today or Yesterday.
        long old = new Date(120, 0, 2, 9, 30).getTime();
        // Opens the app's own database file to overwrite last_used directly, which sets times that
        // save cannot give.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("barcodearchitect").getPath(), null, 0);
        sql.execSQL("UPDATE barcodes SET last_used=? WHERE _id=?", new Object[]{yesterday.getTimeInMillis(), ids[1]});
        sql.execSQL("UPDATE barcodes SET last_used=? WHERE _id=?", new Object[]{old, ids[0]});
        // Closed before the next activity is built, so that activity reads the changed times.
        sql.close();

        Activity activity = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.list_no_data).getVisibility());
        // Rows are still newest first: Tea keeps its save time, Milk is set to yesterday, and the
        // first barcode is set to the old time.
        assertEquals(Arrays.asList("Tea", "Milk", "12345670"), column(activity, R.id.bc_description));
        // Only Milk has a second description, so the other rows hide that view.
        assertEquals(Arrays.asList("-", "Dairy", "-"), column(activity, R.id.bc_description2));
        assertEquals(Arrays.asList("9780201379624", "5012345678900", "12345670"), column(activity, R.id.bc_barcode));
        List<String> dates = column(activity, R.id.bc_date);
        assertTrue(dates.get(0), dates.get(0).startsWith("Today "));
        // Yesterday's row shows the word Yesterday and a time, formatted in the default locale
        // like the test's expected string.
        assertEquals("Yesterday " + DateFormat.getTimeInstance().format(yesterday.getTime()), dates.get(1));
        // Older rows show only the date.
        assertEquals(DateFormat.getDateInstance().format(new Date(old)), dates.get(2));
    }

    @Test
    public void searchFiltersTheListAndBackClearsTheFilter() throws Exception {
        save("Milk", "Dairy", "5012345678900", "Bread", "Bakery", "9780201379624", "Cheese", "dairy", "12345670");
        ActivityController<BarcodeListActivity> controller = Robolectric.buildActivity(BarcodeListActivity.class).setup();
        BarcodeListActivity activity = controller.get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Passing false applies the filter from the text change alone, without submitting. The
        // match ignores case, so "DAIRY" finds Milk's "Dairy" and Cheese's "dairy".
        search.setQuery("DAIRY", false);
        assertEquals(Arrays.asList("Cheese", "Milk"), column(activity, R.id.bc_description));
        assertEquals("Barcodes matching: DAIRY", caption(activity));

        // A new search intent on the running activity replaces the query. "97802" matches the
        // start of Bread's barcode.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "97802"));
        assertEquals(Arrays.asList("Bread"), column(activity, R.id.bc_description));
        assertEquals("Barcodes matching: 97802", caption(activity));

        // The first back press clears an active filter and keeps the activity open; only the
        // second one finishes it.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Cheese", "Bread", "Milk"), column(activity, R.id.bc_description));
        assertEquals("Saved barcodes", caption(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsTakeEffectOnReturnAndAboutShowsVersionAndApi() throws Exception {
        save("Alpha", "", "111", "Bravo", "", "222");
        Activity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // The default order is newest first.
        assertEquals(Arrays.asList("Bravo", "Alpha"), column(list, R.id.bc_description));
        assertTrue(isLightTheme(list));

        shadowOf(list).clickMenuItem(9);
        // Settings is started for a result, and returning from it is the point at which the list
        // applies changed settings.
        Intent settingsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("listsortorder")).setValue("2");
        ((ListPreference) screen.findPreference("formtheme")).setValue("1");

        screen.findPreference("about").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about instanceof AboutDialogPreference);
        Dialog aboutDialog = about.requireDialog();
        assertTrue(aboutDialog.isShowing());
        // The texts below are what the About dialog shows in this test environment.
        assertEquals("Version 1.38", ((TextView) aboutDialog.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Android API: 35", ((TextView) aboutDialog.findViewById(R.id.androidApiLbl)).getText().toString());

        // The list reloads even when settings return RESULT_CANCELED, so the new sort value alone
        // changes the order to Alpha, Bravo.
        shadowOf(list).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Alpha", "Bravo"), column(list, R.id.bc_description));

        shadowOf(list).clickMenuItem(9);
        Activity next = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // The theme value stored earlier is read when an activity is created, so only the newly
        // built settings screen shows the non-light theme.
        assertFalse(isLightTheme(next));
    }

    private static boolean isLightTheme(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves the theme's isLightTheme flag; a non-zero value means true.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void barcodeInfoAndBatchHelpOpenTheirDialogs() {
        Activity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // The same info item opens the same dialog fragment from both the list and the editor,
        // under the tag "dialog".
        shadowOf(list).clickMenuItem(13);
        assertEquals("Barcode information", alertTitle());
        assertTrue(((BarcodeListActivity) list).getSupportFragmentManager().findFragmentByTag("dialog") instanceof InfoDialogFragment);

        shadowOf(list).clickMenuItem(1);
        // The editor is built from the intent that the list's New item started for a result.
        BarcodeEditActivity editor = Robolectric.buildActivity(BarcodeEditActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(editor).clickMenuItem(13);
        assertEquals("Barcode information", alertTitle());
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("dialog") instanceof InfoDialogFragment);

        shadowOf(list).clickMenuItem(18);
        BarcodeBatchActivity batch = Robolectric.buildActivity(BarcodeBatchActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // On the batch screen the same menu item opens the batch help dialog instead of the
        // barcode info.
        shadowOf(batch).clickMenuItem(13);
        assertEquals("Batch import help", alertTitle());
        assertTrue(batch.getSupportFragmentManager().findFragmentByTag("dialog") instanceof BatchHelpDialogFragment);
    }
}
