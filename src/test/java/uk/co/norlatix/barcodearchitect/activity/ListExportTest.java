/*
 * Runs the list screen's Export list and Share list actions from the menu click to the finished
 * output. chooseFormat saves two barcodes, opens the list with an optional starting intent, and
 * picks an entry from the format dialog, which must then show a progress dialog. The tests then
 * poll with waitFor, because the export runs in the background. Export writes to the public
 * Downloads collection, Share sends a content URI from the app's provider, and an empty list
 * refuses both with a toast.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;
import static uk.co.norlatix.barcodearchitect.TestSupport.addShareTarget;
import static uk.co.norlatix.barcodearchitect.TestSupport.bytes;
import static uk.co.norlatix.barcodearchitect.TestSupport.mediaFile;
import static uk.co.norlatix.barcodearchitect.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.TestSupport.MediaFile;

/**
 * The list menu's Export list and Share list, through the format dialog, the
 * background export task, MediaStore or the cache folder, and the ACTION_SEND intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ListExportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The test only expects output named Barcodes-export. The reload makes the singleton
        // Settings pick up the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("exportpostfix", "3").commit();
        Settings.getInstance().reload(context);
    }

    private BarcodeListActivity chooseFormat(Intent start, int menuId, int format) {
        // Stored after the test has started, so each test begins with exactly these two rows. The
        // value 1 makes the files show CODE_39 in the type column.
        add("First", "", "ABC123", 1);
        add("Second", "", "XYZ", 1);
        BarcodeListActivity activity = Robolectric.buildActivity(BarcodeListActivity.class, start).setup().get();
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the list is the format dialog before an index is clicked, because index 1 is
        // the HTML-with-images entry.
        assertEquals("HTML with images", formats.getListView().getAdapter().getItem(1));
        shadowOf(formats).clickOnItem(format);
        // The progress dialog must be open when the click returns, which shows that the work has
        // moved off the main thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void exportListSavesCsvThroughMediaStore() throws Exception {
        // Format index 2 gives the CSV output that the assertions below read.
        chooseFormat(null, 16, 2);
        waitFor(() -> "List saved".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is dismissed once the task reports the save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the app's name and the export postfix setting; this host may add the extension again
        MediaFile file = mediaFile(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "Barcodes-export.csv*");
        assertEquals("Download/Barcodes", file.folder());
        String csv = file.content();
        // The header row comes first, and every field is quoted.
        assertTrue(csv, csv.startsWith("\"Barcode\",\"Type\",\"Description\",\"Date\""));
        assertTrue(csv, csv.contains("\"ABC123\",\"CODE_39\",\"First\","));
        assertTrue(csv, csv.contains("\"XYZ\",\"CODE_39\",\"Second\","));
    }

    @Test
    public void shareListStartsActionSendWithTheFile() throws Exception {
        addShareTarget();
        // The search query "abc" matches ABC123 regardless of case but not XYZ, so the shared file
        // holds only the filtered rows.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "abc");
        // Format index 0 is the HTML output, as the MIME type and the file name below show.
        BarcodeListActivity activity = chooseFormat(search, 17, 0);
        // A one-element array lets the lambda store the started intent, because locals captured by
        // lambdas must be effectively final.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("text/html", sent[0].getType());
        assertEquals("Barcode list - made with Barcodes", sent[0].getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared files are served from the app's provider under the shared path, not from
        // Downloads.
        assertEquals("content://uk.co.norlatix.barcodearchitect.provider/shared/Barcodes-export.html",
                stream.toString());
        String html = new String(bytes(stream), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<td>ABC123</td><td>CODE_39</td><td>First</td>"));
        assertFalse(html, html.contains("XYZ"));
        // The whole document is written before the intent is sent, so the file ends with the
        // closing tag.
        assertTrue(html, html.endsWith("</html>"));
    }

    @Test
    public void emptyListHasNothingToExportOrShare() {
        // No barcodes are saved in this test, so both actions see an empty list.
        BarcodeListActivity activity = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(16);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nothing to export", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(17);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nothing to share", ShadowToast.getTextOfLatestToast());
        // Neither action opens the format dialog, so no fragment is tagged "dialog" and nothing is
        // started.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
