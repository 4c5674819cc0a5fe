/*
 * Checks Share, Export and Copy of a single barcode, started from list rows or from the editor.
 * setUp stores the three barcodes from FullscreenTest.store. contextMenu long-presses a visible
 * row and uses pick, which clicks the dialog item whose text equals the title and then runs the
 * main looper. Each test changes the size and file-type settings through store and checks the
 * image, SVG file or clipboard entry that results.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.addShareTarget;
import static uk.co.norlatix.barcodearchitect.TestSupport.decode;
import static uk.co.norlatix.barcodearchitect.TestSupport.mediaFile;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.TestSupport.MediaFile;

@RunWith(RobolectricTestRunner.class)
public class ShareExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives the ids of CODE-ONE, CODE-TWO and CODE-THREE, in that order.
     */
    private final int[] ids = new int[3];

    @Before
    public void setUp() {
        FullscreenTest.store(app, ids);
    }

    /** Long-presses a list row and picks a context menu item by its title. */
    static void contextMenu(BarcodeListActivity list, int row, int titleId) {
        ListView lv = list.findViewById(R.id.barcode_list);
        // getChildAt counts visible children, so the row must already be laid out on screen.
        assertTrue(lv.getChildAt(row).performLongClick());
        pick(ShadowAlertDialog.getLatestAlertDialog(), list.getString(titleId));
    }

    static void pick(AlertDialog dialog, String title) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matching on text rather than on position keeps callers working if the menu order
            // changes.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // The list view itself is passed as the clicked view, and the position doubles as
                // the row id.
                items.performItemClick(items, i, i);
                // The chosen action often posts its work, so the looper is run before the caller
                // checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item has the title, instead of doing nothing.
        throw new AssertionError("no item " + title);
    }

    @Test
    public void shareFromListAsksSizeAndSendsFile() throws Exception {
        // The share target is registered before the activity starts, because the test expects the
        // share step to start an activity that handles the send intent.
        addShareTarget();
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // Row 1 is CODE-TWO.
        contextMenu(list, 1, R.string.menu_share);

        // size setting "Ask each time" (the default): the six sizes are offered
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // No barcodesize setting is stored here, so the size is asked for and six choices are
        // offered.
        assertEquals(6, sizes.getListView().getCount());
        assertEquals("Screen size", sizes.getListView().getAdapter().getItem(5).toString());
        // The chosen size is the size of the PNG that is sent.
        pick(sizes, "480 x 320");

        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Barcode CODE-TWO", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Barcode: CODE-TWO - made with Barcodes", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's own content provider.
        assertEquals("uk.co.norlatix.barcodearchitect.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Barcode.png"));
        Bitmap image = decode(uri);
        assertEquals(480, image.getWidth());
        assertEquals(320, image.getHeight());
    }

    @Test
    public void exportFromEditorWritesSvgToDownloads() throws Exception {
        // The stored SVG type and size value make export write a 720pt by 480pt vector file.
        FullscreenTest.store(app, new int[0], "filetype", "SVG", "barcodesize", "2");
        Intent edit = new Intent(app, BarcodeEditActivity.class).putExtra("_id", ids[1]);
        BarcodeEditActivity editor = Robolectric.buildActivity(BarcodeEditActivity.class, edit).setup().get();
        shadowOf(editor).clickMenuItem(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_img_saved), ShadowToast.getTextOfLatestToast());

        MediaFile file = mediaFile(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "Barcodes-CODE-TWO-" + ids[1] + ".svg");
        // The file is saved under Download/Barcodes through MediaStore.
        assertEquals("Download/Barcodes", file.folder());
        String svg = file.content();
        assertTrue(svg.contains("<svg"));
        assertTrue(svg.contains(" width=\"720pt\"  height=\"480pt\""));
        // Checks that the SVG text contains the code of the barcode it was made from.
        assertTrue(svg.contains("Barcode=CODE-TWO;"));
    }

    @Test
    public void copyFromListPutsFileUriOnClipboard() throws Exception {
        // With a size stored, no size dialog appears, and the image is 240 by 160.
        FullscreenTest.store(app, new int[0], "barcodesize", "0");
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // Row 0 is the newest barcode, CODE-THREE.
        contextMenu(list, 0, R.string.menu_copy);
        assertEquals(app.getString(R.string.msg_copied), ShadowToast.getTextOfLatestToast());

        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The clip's label is the barcode's code, and its item is a URI to the image file, not
        // text.
        assertEquals("CODE-THREE", clip.getDescription().getLabel());
        Bitmap image = decode(clip.getItemAt(0).getUri());
        assertEquals(240, image.getWidth());
        assertEquals(160, image.getHeight());
    }
}
