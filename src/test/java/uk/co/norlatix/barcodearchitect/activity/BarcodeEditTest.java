/*
 * Drives the barcode editor and the list through Robolectric as a user would: spinners, text
 * fields, buttons, menu items by id and dialogs. The main looper is idled after each step so that
 * posted work has run. Results are checked on the preview's barcode, on the list's descriptions
 * and on the saved row through TestSupport.row. Menu ids used: 1 on the list opens a new editor,
 * in the editor 10 saves and 11 discards, and context items 2, 3 and 4 delete a row, open it and
 * edit its description.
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
import static uk.co.norlatix.barcodearchitect.TestSupport.rowItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import afzkl.development.mColorPicker.ColorPickerHexDialog;
import afzkl.development.mColorPicker.ColorPickerRGBDialog;
import afzkl.development.mColorPicker.ColorPickerView;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogicTest.RecordingCanvas;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;
import uk.co.norlatix.barcodearchitect.view.BarcodeSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class BarcodeEditTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives one string per record. Colours are printed in hex with the alpha first, so Color.BLUE
     * is ff0000ff.
     */
    private static String fields(BarcodeRecord r) {
        return r.barcode + "|" + r.description1 + "|" + r.description2 + "|" + r.code_type + "|" + r.text_pos + "|"
                + r.desc_type + "|" + Integer.toHexString(r.text_color) + "|" + Integer.toHexString(r.bg_color);
    }

    private static BarcodeListActivity startList() {
        return Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
    }

    /**
     * A null intent opens an empty editor; the idle lets work posted during setup finish.
     */
    private static BarcodeEditActivity startEditor(Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeEditActivity.class);
        }
        BarcodeEditActivity edit = Robolectric.buildActivity(BarcodeEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    private static List<String> descriptions(Activity list) {
        return ListScreenTest.column(list, R.id.bc_description);
    }

    /**
     * Idles so that whatever the new selection posts has run before the next check.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private static void setText(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Clicks a dialog button, then idles so that work posted by its handler runs.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void createsABarcodeFromTheListMenu() {
        BarcodeListActivity list = startList();
        // Menu id 1 starts the editor for a result; the test then builds that editor from the
        // started intent.
        assertTrue(shadowOf(list).clickMenuItem(1));
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BarcodeEditActivity.class.getName(), started.intent.getComponent().getClassName());
        BarcodeEditActivity edit = startEditor(started.intent);
        BarcodeSurfaceView preview = edit.findViewById(R.id.inc_edit_top);

        // EAN rejects a wrong check digit: no bars, the error drawing instead.
        select(edit, R.id.barcode_type_cbo, 0);
        setText(edit, R.id.barcode_edit, "96385075");
        edit.findViewById(R.id.barcode_btn).performClick();
        RecordingCanvas drawn = new RecordingCanvas(600, 200);
        preview.draw(drawn);
        // lineXs records the x of each line drawn; an empty list means no bars were drawn.
        assertTrue(drawn.lineXs.isEmpty());

        ((CheckBox) edit.findViewById(R.id.calculate_check_digit_chk)).setChecked(true);
        setText(edit, R.id.barcode_edit, "9638507");
        edit.findViewById(R.id.barcode_btn).performClick();
        // With the check digit box ticked, the seven digits 9638507 get their check digit 4
        // appended in the field itself.
        assertEquals("96385074", text(edit, R.id.barcode_edit));
        drawn = new RecordingCanvas(600, 200);
        preview.draw(drawn);
        assertFalse(drawn.lineXs.isEmpty());

        setText(edit, R.id.barcode_desc, "Milk");
        setText(edit, R.id.barcode_desc2, "Aisle 3");
        edit.findViewById(R.id.desc_btn).performClick();
        select(edit, R.id.barcode_desc_cbo, 2);
        select(edit, R.id.barcode_text_cbo, 1);
        // The spinner positions carry straight through: description type 2 and text position 1.
        assertEquals("Milk|2|1", preview.getBarcode().getDescription() + "|"
                + preview.getBarcode().getDescriptionType() + "|" + preview.getBarcode().getBarCodeTextPos());

        // The default colour picker is the wheel.
        edit.findViewById(R.id.text_color_btn).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) picker.findViewById(R.id.color_picker_view)).setColor(Color.BLUE, true);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, preview.getBarcode().getBarColor());
        // The swatch label shows each channel as two hex digits.
        assertEquals("R:00 G:00 B:FF", text(edit, R.id.text_color_txt));

        assertTrue(shadowOf(edit).clickMenuItem(10));
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.msg_created), ShadowToast.getTextOfLatestToast());

        // Delivering the editor's OK result to the list makes the list show the new row.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Milk"), descriptions(list));
        ListView rows = list.findViewById(R.id.barcode_list);
        // The row is saved with type 0, text position 1 and description type 2, in blue text on
        // the default white background.
        assertEquals("96385074|Milk|Aisle 3|0|1|2|ff0000ff|ffffffff", fields(row((int) rows.getItemIdAtPosition(0))));
    }

    @Test
    public void editsASavedBarcodeDiscardsAndEditsItsDescription() {
        DataBaseAccess db = new DataBaseAccess(RuntimeEnvironment.getApplication());
        db.open();
        // Type 4, blue text on yellow, text position 1 and description type 2; the editor must
        // load each of them.
        int id = db.addData("Book", "", "9780306406157", 4, Color.BLUE, Color.YELLOW, 1, 2);
        db.close();
        BarcodeListActivity list = startList();
        ListView rows = list.findViewById(R.id.barcode_list);
        // A plain row click opens the editor for that row.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeEditActivity.class.getName(), open.getComponent().getClassName());

        BarcodeEditActivity edit = startEditor(open);
        assertEquals("9780306406157", text(edit, R.id.barcode_edit));
        assertEquals("Book", text(edit, R.id.barcode_desc));
        assertEquals(4, ((Spinner) edit.findViewById(R.id.barcode_type_cbo)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.barcode_text_cbo)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.barcode_desc_cbo)).getSelectedItemPosition());
        // The background colour is kept in the swatch label's tag as an Integer.
        assertEquals(Color.YELLOW, (int) (Integer) edit.findViewById(R.id.background_color_txt).getTag());
        setText(edit, R.id.barcode_desc, "Novel");
        assertTrue(shadowOf(edit).clickMenuItem(10));
        // Saving keeps every other field; only the description has changed.
        assertEquals("9780306406157|Novel||4|1|2|ff0000ff|ffffff00", fields(row(id)));

        edit = startEditor(open);
        setText(edit, R.id.barcode_desc, "Thrown away");
        // Menu id 11 finishes without saving, so the row keeps "Novel".
        assertTrue(shadowOf(edit).clickMenuItem(11));
        assertTrue(edit.isFinishing());
        assertEquals("Novel", row(id).description1);

        list.onContextItemSelected(rowItem(3, id));
        edit = startEditor(shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals("Novel", text(edit, R.id.barcode_desc));
        setText(edit, R.id.barcode_desc, "Poems");
        // Back saves as well, unlike the discard item.
        edit.onBackPressed();
        assertEquals("Poems", row(id).description1);

        // Context item 4 edits the description in a dialog whose only view is an EditText, filled
        // in with the saved text.
        list.onContextItemSelected(rowItem(4, id));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText description = (EditText) shadowOf(dialog).getView();
        assertEquals("Poems", description.getText().toString());
        description.setText("Short stories");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Short stories", row(id).description1);
        assertEquals(List.of("Short stories"), descriptions(list));
    }

    @Test
    public void deletesOneBarcodeOnlyWhenConfirmed() {
        int keep = add("Keep", "", "96385074", 0);
        int gone = add("Gone", "", "4006381333931", 0);
        BarcodeListActivity list = startList();
        ListView rows = list.findViewById(R.id.barcode_list);

        // Context item 2 asks for confirmation first; the negative button keeps both rows.
        list.onContextItemSelected(rowItem(2, gone));
        idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(row(gone));
        assertEquals(2, rows.getAdapter().getCount());

        list.onContextItemSelected(rowItem(2, gone));
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confrim_delete), shadowOf(confirm).getMessage().toString());
        // Once confirmed, only the chosen id is deleted.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(row(gone));
        assertNotNull(row(keep));
        assertEquals(List.of("Keep"), descriptions(list));
        assertEquals(list.getString(R.string.msg_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scansIntoTheEditorAndTheBatchText() {
        BarcodeEditActivity edit = startEditor(null);
        edit.findViewById(R.id.scan_btn).performClick();
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The scan button sends the scanner's SCAN action and waits for a result.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "036000291452").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
        idle();
        // The returned format word picks the type spinner position, here 2 for UPC_A, and the
        // scanned value fills the field.
        assertEquals(2, ((Spinner) edit.findViewById(R.id.barcode_type_cbo)).getSelectedItemPosition());
        assertEquals("036000291452", text(edit, R.id.barcode_edit));

        BarcodeBatchActivity batch = Robolectric.buildActivity(BarcodeBatchActivity.class).setup().get();
        batch.findViewById(R.id.scan_btn).performClick();
        scan = shadowOf(batch).getNextStartedActivityForResult().intent;
        shadowOf(batch).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "96385074").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
        idle();
        // The batch screen adds the scan to its CSV text instead.
        assertTrue(text(batch, R.id.csv_edit), text(batch, R.id.csv_edit).contains("96385074"));

        // With checkActivities on, Robolectric throws for an intent that no activity can handle,
        // so the editor falls back to the no-scanner toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        edit.findViewById(R.id.scan_btn).performClick();
        assertEquals(edit.getString(R.string.no_scanner), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeChoiceSetsTheCheckDigitBoxAndTheKeyFilter() {
        BarcodeEditActivity edit = startEditor(null);
        int number = InputType.TYPE_CLASS_NUMBER, text = InputType.TYPE_CLASS_TEXT;
        // Positions 1, 5 and 6 hide the check digit box and take text; only position 1 forces
        // capitals.
        int[][] types = {
                // spinner position, check digit box shown (1) or not, input type
                {0, 1, number}, {1, 0, text | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS}, {2, 1, number}, {3, 1, number},
                {4, 1, number}, {5, 0, text}, {6, 0, text}, {7, 1, number}, {8, 1, number},
        };
        EditText value = edit.findViewById(R.id.barcode_edit);
        for (int[] type : types) {
            select(edit, R.id.barcode_type_cbo, type[0]);
            assertEquals("type " + type[0], type[1] == 1 ? View.VISIBLE : View.GONE,
                    edit.findViewById(R.id.calculate_check_digit_chk).getVisibility());
            assertEquals("type " + type[0], type[2], value.getInputType());
        }
        // Code 39 has no ';', so that key is swallowed while 'A' and '1' get through.
        select(edit, R.id.barcode_type_cbo, 1);
        value.setText("");
        // Each key is sent as a down event and an up event, as a keyboard would send it.
        int[][] keys = {{KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON}, {KeyEvent.KEYCODE_SEMICOLON, 0}, {KeyEvent.KEYCODE_1, 0}};
        for (int[] key : keys) {
            value.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key[0], 0, key[1]));
            value.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key[0], 0, key[1]));
        }
        assertEquals("A1", value.getText().toString());
    }

    @Test
    public void hexAndRgbPickersSetTheChosenColour() {
        Context app = RuntimeEnvironment.getApplication();
        for (int kind = 1; kind <= 2; kind++) {
            // Picker choice "1" is the hex dialog and "2" the RGB one. Settings holds the values
            // it has read, so reload is needed before each editor starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usecolorpicker", "" + kind).commit();
            Settings.getInstance().reload(app);
            BarcodeEditActivity edit = startEditor(null);
            edit.findViewById(R.id.background_color_btn).performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            if (kind == 1) {
                assertTrue(picker instanceof ColorPickerHexDialog);
                ((EditText) picker.findViewById(R.id.hex_edit)).setText("336699");
            } else {
                assertTrue(picker instanceof ColorPickerRGBDialog);
                ((SeekBar) picker.findViewById(R.id.seekR)).setProgress(0x33);
                ((SeekBar) picker.findViewById(R.id.seekG)).setProgress(0x66);
                ((SeekBar) picker.findViewById(R.id.seekB)).setProgress(0x99);
            }
            click(picker, DialogInterface.BUTTON_POSITIVE);
            assertEquals("R:33 G:66 B:99", text(edit, R.id.background_color_txt));
            // Either dialog's 0x33, 0x66 and 0x99 give the opaque colour 0xFF336699, with an alpha
            // of FF added.
            assertEquals(0xFF336699, (int) (Integer) edit.findViewById(R.id.background_color_txt).getTag());
            assertEquals(0xFF336699, ((BarcodeSurfaceView) edit.findViewById(R.id.inc_edit_top)).getBarcode()
                    .getBackgroundColor());
        }
    }
}
