/*
 * Tests the delete screen: the list screen passes its search filter on, rows are ticked by tapping
 * or with Select all, and a confirmed delete runs behind a progress dialog before the screen
 * finishes and the list reloads on its result. setUp opens one DataBaseAccess per test and stores
 * three rows, two of them matching Apple; tearDown closes it. The tap and ticked helpers each
 * build a fresh row view from the adapter, so tick state is read from the adapter and not from a
 * reused view.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

/**
 * The list menu's Delete opens the delete screen with the current filter; rows are ticked
 * by tapping them or with Select all, and the confirmed delete runs in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataBaseAccess db = new DataBaseAccess(context);

    @Before
    public void setUp() {
        db.open();
        for (String description : new String[]{"Apple one", "Apple two", "Pear"}) {
            // All three rows share barcode and type and differ only in description, which is what
            // the Apple search matches.
            db.addData(description, "", "ABC123", 1, 0xFF000000, 0xFFFFFFFF, 0, 0);
        }
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static void tap(ListView rows, int position) {
        // A null convertView makes the adapter build a new row view, and the click carries the
        // adapter's own id for that position.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position,
                rows.getAdapter().getItemId(position));
    }

    private static boolean ticked(ListView rows, int position) {
        return ((CheckBox) rows.getAdapter().getView(position, null, rows).findViewById(R.id.rowcheckBox)).isChecked();
    }

    @Test
    public void deleteTickedRowsOfTheFilteredList() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Apple");
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class, search).setup().get();
        ListView listRows = list.findViewById(R.id.barcode_list);
        // The search leaves the two Apple rows.
        assertEquals(2, listRows.getAdapter().getCount());

        shadowOf(list).clickMenuItem(14);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeDeleteListActivity.class.getName(), open.getComponent().getClassName());
        BarcodeDeleteListActivity delete = Robolectric.buildActivity(BarcodeDeleteListActivity.class, open).setup().get();
        ListView rows = delete.findViewById(R.id.barcode_list);
        // The delete screen shows the same two rows, so the filter came across with the intent.
        assertEquals(2, rows.getAdapter().getCount());
        long gone = rows.getAdapter().getItemId(0);
        long kept = rows.getAdapter().getItemId(1);

        tap(rows, 0);
        tap(rows, 1);
        // A second tap on row 1 unticks it, leaving only row 0 to delete.
        tap(rows, 1);
        assertTrue(ticked(rows, 0));
        assertFalse(ticked(rows, 1));
        shadowOf(delete).clickMenuItem(14);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all the ticked barcodes?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, a progress dialog shows while the delete runs, and the screen finishes
        // once it is done.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(delete::isFinishing);
        assertEquals("Barcodes deleted", ShadowToast.getTextOfLatestToast());

        // Two rows remain: Pear and the unticked Apple row.
        assertEquals(2, db.getRecordCount());
        assertNull(db.fetchDataByID((int) gone));
        assertEquals(kept, db.fetchDataByID((int) kept).rowID);
        // Delivering the delete screen's result makes the list reload with its filter still on,
        // leaving only the kept row.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listRows.getAdapter().getCount());
        assertEquals(kept, listRows.getAdapter().getItemId(0));
    }

    @Test
    public void selectAllAfterTheNothingToDeleteMessage() {
        BarcodeDeleteListActivity delete = Robolectric.buildActivity(BarcodeDeleteListActivity.class).setup().get();
        ListView rows = delete.findViewById(R.id.barcode_list);
        CheckBox selectAll = delete.findViewById(R.id.del_select_all_chk);

        // With nothing ticked, the delete asks no question and only shows a toast.
        shadowOf(delete).clickMenuItem(14);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tick the barcodes to delete first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clicking the Select all row ticks its checkbox and every row.
        delete.findViewById(R.id.del_select_all).performClick();
        assertTrue(selectAll.isChecked());
        assertTrue(ticked(rows, 0) && ticked(rows, 1) && ticked(rows, 2));
        // Unticking one row clears Select all; ticking it again, so that every row is ticked once
        // more, sets it back.
        tap(rows, 2);
        assertFalse(selectAll.isChecked());
        tap(rows, 2);
        assertTrue(selectAll.isChecked());
    }

    @Test
    public void cancelClosesWithoutDeleting() {
        BarcodeDeleteListActivity delete = Robolectric.buildActivity(BarcodeDeleteListActivity.class).setup().get();
        ListView rows = delete.findViewById(R.id.barcode_list);
        // Clicking the checkbox itself ticks every row too.
        delete.findViewById(R.id.del_select_all_chk).performClick();
        assertTrue(ticked(rows, 0) && ticked(rows, 1) && ticked(rows, 2));

        // Menu item 11 finishes with RESULT_OK yet leaves all three rows stored.
        shadowOf(delete).clickMenuItem(11);
        assertTrue(delete.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertEquals(3, db.getRecordCount());
    }
}
