/*
 * Checks FileHandler.saveToFile's file naming and how the activity handles invalid export or share
 * actions. saveToFile writes into the application's cache directory. It returns a FileContent
 * holding the success flag, the display name as given and a file Uri with the cleaned name. The
 * second test sends invalid actions to onExportOrShareDialogClick and expects no clipboard, toast
 * or cached file, then sends one valid copy that leaves a single Barcode.png.
 */
package uk.co.norlatix.barcodearchitect.fileIo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.norlatix.barcodearchitect.SVGBuilder;
import uk.co.norlatix.barcodearchitect.activity.BaseActivity;
import uk.co.norlatix.barcodearchitect.activity.ExportOrShareAction;
import uk.co.norlatix.barcodearchitect.activity.FullscreenActivity;
import uk.co.norlatix.barcodearchitect.activity.FullscreenTest;

@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileNamesAreCleaned() {
        // First row: every listed punctuation and whitespace character is dropped. Second row: '&'
        // becomes 26, '#' becomes 23, the space goes and the dot stays, giving "R26D231.2.svg".
        Object[][] cases = {
                {"a|b\\c?d*e<f\"g:h>i%j k+l[m]n/o'p$q=r\ns\rt\tu", FileHandler.FILE_TYPE_JPG, "abcdefghijklmnopqrstu.jpg"},
                {"R&D #1.2", FileHandler.FILE_TYPE_SVG, "R26D231.2.svg"},
        };
        Bitmap bmp = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        for (Object[] c : cases) {
            // Only the file name is cleaned; the display name keeps the raw text.
            FileContent content = FileHandler.saveToFile(app, bmp, new SVGBuilder(), "", (String) c[0], true, (int) c[1]);
            assertTrue(content.getSucceeded());
            assertEquals(c[0], content.getDisplayName());
            assertEquals(c[2], content.getFile().getLastPathSegment());
            // one shared file at a time: the earlier ones are cleared from the cache
            assertArrayEquals(new String[]{(String) c[2]}, app.getCacheDir().list());
        }
    }

    @Test
    public void invalidActionsAreDropped() {
        // The barcodesize setting is stored as 0 before the activity is built.
        int id = FullscreenTest.store(app, new int[1], "barcodesize", "0")[0];
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Valid actions are share, export or copy with a size option from 0 to 5, and each entry
        // breaks one of these.
        ExportOrShareAction[] invalid = {
                null,
                new ExportOrShareAction(id, 6, 0),                         // not share, export or copy
                new ExportOrShareAction(id, BaseActivity.COPY_CLIP_ID, 6), // no such size (6 or more)
                new ExportOrShareAction(id, BaseActivity.EXPORT_ID, -1),
        };
        for (ExportOrShareAction action : invalid) {
            activity.onExportOrShareDialogClick(action);
        }
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(0, ShadowToast.shownToastCount());
        String[] cached = app.getCacheDir().list();
        assertTrue(cached == null || cached.length == 0);

        // Size option 5, the largest valid one, is accepted and gives exactly one toast.
        activity.onExportOrShareDialogClick(new ExportOrShareAction(id, BaseActivity.COPY_CLIP_ID, 5));
        assertTrue(clipboard.hasPrimaryClip());
        assertEquals(1, ShadowToast.shownToastCount());
        assertArrayEquals(new String[]{"Barcode.png"}, app.getCacheDir().list());
    }
}
