/*
 * Holds helpers the Robolectric tests call: saving and reading rows through DataBaseAccess, faking
 * a list row's context menu item, waiting on background work, adding a share target and reading
 * files back through the content resolver. Each database helper opens its own DataBaseAccess and
 * closes it before returning.
 */
package uk.co.norlatix.barcodearchitect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.MediaColumns;
import android.view.ContextMenu;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

/** Helpers that several test classes share. */
public final class TestSupport {
    private TestSupport() {
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a barcode, black on white, and waits a moment so the next one saved has later times. */
    public static int add(String description, String description2, String barcode, int type) {
        DataBaseAccess db = new DataBaseAccess(app());
        db.open();
        // The arguments after the type are text colour, background colour, text position and
        // description type, as BarcodeEditTest's row fields show; both positions are 0 here.
        int id = db.addData(description, description2, barcode, type, Color.BLACK, Color.WHITE, 0, 0);
        db.close();
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting it go on with equal times.
            throw new AssertionError(e);
        }
        return id;
    }

    /** The saved row, or null if there is none. */
    public static BarcodeRecord row(int id) {
        DataBaseAccess db = new DataBaseAccess(app());
        db.open();
        try {
            // finally closes the database even when the fetch throws.
            return db.fetchDataByID(id);
        } finally {
            db.close();
        }
    }

    /** The saved barcodes as sorted "barcode|type|description|description 2" lines. */
    public static List<String> storedRows() {
        DataBaseAccess db = new DataBaseAccess(app());
        db.open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.fetchAllData(null)) {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws, and so fails the test, if a column name is not in
                // the cursor.
                rows.add(c.getString(c.getColumnIndexOrThrow("barcode")) + "|" + c.getInt(c.getColumnIndexOrThrow("code_type"))
                        + "|" + c.getString(c.getColumnIndexOrThrow("description")) + "|" + c.getString(c.getColumnIndexOrThrow("code_data")));
            }
        }
        db.close();
        // The rows are sorted so that tests compare them without depending on the cursor's order.
        Collections.sort(rows);
        return rows;
    }

    /** A list row's context menu item, as the list hands it to onContextItemSelected. */
    public static RoboMenuItem rowItem(int itemId, int rowId) {
        // The menu info carries rowId as the list item id, with a null view and position 0.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    /** Runs the main looper until done holds, giving the app's background threads time (bounded). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean finished = false;
        // done is checked before each round, so it may already hold. The loop runs at most 1000
        // rounds of idling plus a 10 ms sleep, which is at least ten seconds in all, and finished
        // keeps the last answer for the assertion.
        for (int i = 0; i < 1000 && !(finished = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("background work did not finish", finished);
    }

    /** Installs another app that takes shared files of any type, so the app's share has a target. */
    public static void addShareTarget() throws Exception {
        ComponentName receiver = new ComponentName("org.example.other", "org.example.other.Receive");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        // The activity is registered before its filter; the filter accepts any MIME type, so a
        // share intent of any type resolves to this activity.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(receiver);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(receiver, filter);
    }

    public static byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    public static Bitmap decode(Uri uri) throws Exception {
        byte[] data = bytes(uri);
        // decodeByteArray gives null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** A file the app saved through MediaStore; the content is read as ISO-8859-1 text. */
    public record MediaFile(String folder, String type, String content) {
    }

    /** The one file of the MediaStore collection whose name matches the GLOB pattern. */
    public static MediaFile mediaFile(Uri collection, String namePattern) throws Exception {
        // The projection order fixes the indexes used below: 0 is _ID, 1 the MIME type and 2 the
        // relative path.
        try (Cursor c = app().getContentResolver().query(collection, new String[]{MediaColumns._ID, MediaColumns.MIME_TYPE,
                MediaColumns.RELATIVE_PATH}, MediaColumns.DISPLAY_NAME + " GLOB ?", new String[]{namePattern}, null)) {
            // Exactly one match is required; the pattern serves as the failure message.
            assertEquals(namePattern, 1, c.getCount());
            c.moveToFirst();
            byte[] content = bytes(Uri.withAppendedPath(collection, c.getString(0)));
            // ISO-8859-1 maps each byte to one char, so binary content survives as text, one char
            // per byte.
            return new MediaFile(c.getString(2), c.getString(1), new String(content, StandardCharsets.ISO_8859_1));
        }
    }
}
