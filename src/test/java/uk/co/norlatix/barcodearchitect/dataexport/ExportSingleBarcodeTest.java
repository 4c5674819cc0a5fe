/*
 * Checks ExportSingleBarcode.exportBarcode: each size option's image dimensions through a
 * clipboard copy, and each file type's name, MIME type, folder and content through a MediaStore
 * export. FullscreenTest.store saves a barcode under a given setting and gives back its row id in
 * the first slot. exportBarcode takes the activity, an open DataBaseAccess and an
 * ExportOrShareAction naming the row, the action and the size option. It returns the id of the
 * message string to show. The 360 by 640 dp mdpi configuration fixes the pixel size that the
 * screen-size option yields.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norlatix.barcodearchitect.TestSupport.decode;
import static uk.co.norlatix.barcodearchitect.TestSupport.mediaFile;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.TestSupport.MediaFile;
import uk.co.norlatix.barcodearchitect.activity.BaseActivity;
import uk.co.norlatix.barcodearchitect.activity.ExportOrShareAction;
import uk.co.norlatix.barcodearchitect.activity.FullscreenActivity;
import uk.co.norlatix.barcodearchitect.activity.FullscreenTest;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ExportSingleBarcodeTest {

    @Test
    public void eachSizeOptionGivesItsImageSize() throws Exception {
        // setup takes the activity to resumed, so it can serve as the context for the export.
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        int id = FullscreenTest.store(activity, new int[1], "filetype", "PNG")[0];
        // Width and height for size options 0 to 5; the last is the screen's 360 by 640 px, since
        // at mdpi one dp is one pixel.
        int[][] sizes = {{240, 160}, {480, 320}, {720, 480}, {960, 640}, {1920, 1280}, {360, 640}};
        DataBaseAccess db = new DataBaseAccess(activity);
        db.open();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int option = 0; option < sizes.length; option++) {
            int msg = new ExportSingleBarcode().exportBarcode(activity, db,
                    new ExportOrShareAction(id, BaseActivity.COPY_CLIP_ID, option));
            assertEquals(R.string.msg_copied, msg);
            // The copied clip carries a content Uri, and decode reads the image back so it can be
            // measured.
            Bitmap image = decode(clipboard.getPrimaryClip().getItemAt(0).getUri());
            assertEquals("width of option " + option, sizes[option][0], image.getWidth());
            assertEquals("height of option " + option, sizes[option][1], image.getHeight());
        }
        // a row that is not there draws nothing
        assertEquals(R.string.msg_unable_to_create_bitmap, new ExportSingleBarcode().exportBarcode(activity, db,
                new ExportOrShareAction(id + 99, BaseActivity.EXPORT_ID, 0)));
        db.close();
    }

    @Test
    public void eachFileTypeIsWrittenInItsFormatAndFolder() throws Exception {
        // setting, extension, MIME type, folder, start of the file
        String[][] types = {
                {"PNG", ".png", "image/png", "Pictures/Barcodes", "\u0089PNG"},
                {"JPG", ".jpg", "image/jpeg", "Pictures/Barcodes", "\u00ff\u00d8\u00ff"},
                // Robolectric's Bitmap.compress writes WEBP as PNG, so only the name and type are checked
                {"WEBP", ".webp", "image/webp", "Pictures/Barcodes", ""},
                {"SVG", ".svg", "image/svg+xml", "Download/Barcodes", "<?xml"},
                {"HTML5", ".html", "text/html", "Download/Barcodes", "<!DOCTYPE html>"},
        };
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        DataBaseAccess db = new DataBaseAccess(activity);
        db.open();
        for (String[] t : types) {
            // A new barcode for each file type, stored with that type as the filetype setting.
            int id = FullscreenTest.store(activity, new int[1], "filetype", t[0])[0];
            assertEquals(R.string.msg_img_saved, new ExportSingleBarcode().exportBarcode(activity, db,
                    new ExportOrShareAction(id, BaseActivity.EXPORT_ID, 1)));
            // Raster images go to the images collection and SVG and HTML to downloads, matching
            // the expected folder.
            Uri base = t[3].startsWith("Pictures") ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // The name joins the Barcodes prefix, CODE-ONE (which the vector files also carry as
            // Barcode=CODE-ONE), the row id and the extension.
            MediaFile file = mediaFile(base, "Barcodes-CODE-ONE-" + id + t[1]);
            assertEquals(t[2], file.type());
            assertEquals(t[3], file.folder());
            String content = file.content();
            assertTrue(t[0] + ": " + content.substring(0, Math.min(20, content.length())), content.startsWith(t[4]));
            if (t[1].equals(".svg") || t[1].equals(".html")) {
                // Size option 1 is 480 by 320, and the vector formats write it in points.
                assertTrue(content.contains(" width=\"480pt\"  height=\"320pt\""));
                assertTrue(content.contains("Barcode=CODE-ONE"));
                assertTrue(content.contains("<rect"));
            }
        }
        db.close();
    }
}
