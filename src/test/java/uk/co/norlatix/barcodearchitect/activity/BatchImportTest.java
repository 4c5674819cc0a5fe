/*
 * Drives the batch import screen under Robolectric: barcodes typed into the edit box or loaded
 * from a picked file are parsed, saved off the main thread and then checked through toasts, the
 * edit box and the stored rows. Each test builds BarcodeBatchActivity itself, either through
 * startBatch or from the intent the list screen starts, and waits on results with TestSupport's
 * waitFor. The cancel test swaps the shared ShadowLog stream to pause the save thread at chosen
 * rows, so it must put that stream back however the test ends.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.storedRows;
import static uk.co.norlatix.barcodearchitect.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.norlatix.barcodearchitect.R;

@RunWith(RobolectricTestRunner.class)
public class BatchImportTest {

    /** Uri of a file the test writes, as a file picker or another app hands it over. */
    static Uri fileUri(Context context, String text) throws Exception {
        // Always the same file name in the cache directory, so a second call within one test
        // overwrites the first file rather than adding another.
        File file = new File(context.getCacheDir(), "codes.csv");
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    private static BarcodeBatchActivity startBatch() {
        return Robolectric.buildActivity(BarcodeBatchActivity.class).setup().get();
    }

    @Test
    public void importBatchFromTypedText() throws Exception {
        // The list screen's menu item 18 must start the batch screen for a result; the batch
        // activity is then built from that same intent so any extras it carries reach it.
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(18);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeBatchActivity.class.getName(), intent.getComponent().getClassName());
        BarcodeBatchActivity batch = Robolectric.buildActivity(BarcodeBatchActivity.class, intent).setup().get();
        EditText edit = batch.findViewById(R.id.csv_edit);

        // Save with an empty text stores nothing.
        shadowOf(batch).clickMenuItem(18);
        // Both toasts come from one save of an empty box: waitFor holds until the no-data toast is
        // the latest, and the empty toast is then looked for among all toasts shown.
        waitFor(() -> batch.getString(R.string.csv_no_data).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(batch.getString(R.string.csv_empty)));

        ((Spinner) batch.findViewById(R.id.barcode_type_cbo)).setSelection(0);
        ((Spinner) batch.findViewById(R.id.import_format_cbo)).setSelection(0);
        ((CheckBox) batch.findViewById(R.id.calculate_check_digit_chk)).performClick();
        // A header row, then two rows with the description first; the quoted description keeps its
        // comma. With the check digit box ticked, the 12-digit code is stored as 5012345678900,
        // while the 13-digit code is stored unchanged.
        edit.setText("Description|Barcode\nTea|501234567890\n\"Green, tea\"|4006381333931\n");
        shadowOf(batch).clickMenuItem(18);
        // A successful save empties the box, so an empty box marks the end of the save.
        waitFor(() -> edit.length() == 0);
        assertEquals("Saved 2 barcode(s)", ShadowToast.getTextOfLatestToast());
        // Rows read back as barcode, type and description; both got type 0 from the first entry of
        // the type spinner.
        assertEquals(List.of("4006381333931|0|Green, tea|", "5012345678900|0|Tea|"), storedRows());
    }

    @Test
    public void cancelPutsTheUnsavedLinesBack() throws Exception {
        BarcodeBatchActivity batch = startBatch();
        EditText edit = batch.findViewById(R.id.csv_edit);
        ((Spinner) batch.findViewById(R.id.import_format_cbo)).setSelection(2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            text.append('A').append(i).append('\n');
        }
        edit.setText(text);

        // The save looks for a cancel only at every tenth row, and learns of it from the main
        // thread. DataBaseAccess logs each row it adds, so the log can hold the save at rows 1 and 11.
        Semaphore held = new Semaphore(0), go = new Semaphore(0);
        AtomicInteger rows = new AtomicInteger();
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Counts every added row and blocks on rows 1, 11 and 21, where the count mod 10
                // is 1: held tells the test the save thread has reached such a row, and go lets it
                // carry on.
                if (line.contains("Added row") && rows.incrementAndGet() % 10 == 1) {
                    held.release();
                    try {
                        // A timeout rather than a plain acquire, so a failed assertion cannot
                        // leave the save thread blocked for good.
                        go.tryAcquire(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        };
        try {
            shadowOf(batch).clickMenuItem(18);
            assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
            // Cancelling while the save is held at row 1 gives the main thread the cancel before
            // the save reaches its tenth-row check.
            ShadowDialog.getLatestDialog().cancel(); // the user backs out of the progress dialog
            // Runs the dialog's cancel handling on the main looper before the save thread is let
            // go.
            shadowOf(Looper.getMainLooper()).idle();
            go.release();
            // Row 11: the progress report of row 10 has been posted; the main thread answers it with the cancel.
            assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            go.release();
            waitFor(() -> ShadowToast.showedToast(batch.getString(R.string.csv_canceled_mid)));
        } finally {
            // ShadowLog.stream is static, so it is restored even when an assertion fails;
            // otherwise later tests would keep the pausing stream.
            ShadowLog.stream = log;
            // Spare permits free the save thread if it is still waiting at a held row.
            go.release(3);
        }
        String left = edit.getText().toString();
        // What is left must be a non-empty tail of the original text, so the save stopped part way
        // through.
        assertTrue(left, !left.isEmpty() && text.toString().endsWith(left));
        // Saved rows plus remaining lines make 25: no line is both saved and put back, and none is
        // lost.
        assertEquals(25, storedRows().size() + left.split("\n").length);
    }

    @Test
    public void backWithUnsavedTextAsksFirst() {
        BarcodeBatchActivity batch = startBatch();
        ((EditText) batch.findViewById(R.id.csv_edit)).setText("5012345678900");
        batch.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(batch.getString(R.string.confrim_unsaved_close), shadowOf(dialog).getMessage().toString());
        // The negative button keeps the screen open with its text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(batch.isFinishing());

        batch.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(batch.isFinishing());

        // A fresh screen with an empty box closes on back at once, with no dialog and no looper
        // idle needed.
        BarcodeBatchActivity empty = startBatch();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void importBatchFromPickedFile() throws Exception {
        BarcodeBatchActivity batch = startBatch();
        EditText edit = batch.findViewById(R.id.csv_edit);
        // Menu item 20 asks for any text document through ACTION_GET_CONTENT.
        shadowOf(batch).clickMenuItem(20);
        Intent pick = shadowOf(batch).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/*", pick.getType());

        Uri uri = fileUri(batch, "Barcode|Description\n\n5012345678900|Tea\n");
        shadowOf(batch).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> edit.length() > 0);
        // The blank line in the file is dropped; the header and the data line are kept as they
        // were.
        assertEquals("Barcode|Description\n5012345678900|Tea\n", edit.getText().toString());
    }
}
