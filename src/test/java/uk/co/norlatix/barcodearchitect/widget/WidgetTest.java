/*
 * Exercises the two widget providers end to end, with Robolectric's AppWidgetManager shadow
 * standing in for the home screen. bind reads the provider's manifest meta-data XML to register
 * its provider info and bind an id. configure starts the screen that an intent names, and pick
 * taps a barcode's row there. image and tap read and click a widget's drawn barcode. Configuring
 * stores the chosen row for each widget id. Editing or deleting that row redraws or resets the
 * widgets of both providers, and removing a widget drops its stored choice.
 */
package uk.co.norlatix.barcodearchitect.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.add;
import static uk.co.norlatix.barcodearchitect.TestSupport.rowItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParser;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.activity.BarcodeArchitectWidgetConfigure;
import uk.co.norlatix.barcodearchitect.activity.BarcodeEditActivity;
import uk.co.norlatix.barcodearchitect.activity.BarcodeListActivity;
import uk.co.norlatix.barcodearchitect.activity.FullscreenActivity;

/** The test plays the widget host: it binds widgets, starts the configure screen and taps widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Widget ids are handed out from 1 upwards, one per bind within a test.
     */
    private int nextWidgetId = 1;

    /** Binds a new widget of the provider, with the provider info that its manifest meta-data names. */
    private int bind(Class<?> provider) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        // GET_META_DATA is needed so that metaData holds the provider's XML resource id.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(
                receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the root element, whose attributes hold the sizes and the
        // configure screen.
        while (xml.next() != XmlPullParser.START_TAG) { }
        TypedArray a = app.getResources().obtainAttributes(xml,
                new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        // getDimensionPixelSize turns the dp sizes into pixels for the current density, giving 0
        // when the attribute is missing.
        info.minWidth = a.getDimensionPixelSize(0, 0);
        info.minHeight = a.getDimensionPixelSize(1, 0);
        // The configure attribute is read as a class name in the android namespace, and
        // configureIntent later targets this component.
        info.configure = new ComponentName(app,
                xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
        a.recycle();
        // The provider is installed in the shadow before an id is bound to it, so getAppWidgetInfo
        // can return its info.
        shadowOf(manager).addInstalledProvider(info);
        int id = nextWidgetId++;
        shadowOf(manager).bindAppWidgetId(id, cn);
        return id;
    }

    /** Starts the configure screen that the widget's provider info names, as the host does. */
    private ActivityController<? extends Activity> configure(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs onCreate with the intent's extras and takes the screen to resumed.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private Intent configureIntent(int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(manager.getAppWidgetInfo(widgetId).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /** Taps the list row of the barcode with this id. */
    private void pick(Activity screen, int rowId) {
        ListView list = screen.findViewById(R.id.widget_list);
        // Searches the adapter by item id rather than position, so the list order does not matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == rowId) {
                // getView gives a real row view, so the click reaches the list's item listener
                // with that id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, rowId);
                return;
            }
        }
        // Fails when the row is absent, for example after a search filtered it out.
        throw new AssertionError("row " + rowId + " not listed");
    }

    private ImageView image(int widgetId) {
        // Reads the views that the provider last pushed for this widget id, as the shadow inflated
        // them.
        return shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_barcode_img);
    }

    private Intent tap(int widgetId) {
        // Idling the main looper runs work queued by the click before the started activity is
        // read.
        image(widgetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives null when the tap started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** On an xhdpi screen the provider info gives 360 x 160 px for 180 x 80 dp. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void addPickDrawTapAndRemoveWidgets() throws Exception {
        // add saves a barcode and returns its row id.
        int row = add("Tea", "", "12345670", 6);
        int wide = bind(BarcodeArchitectWidgetProvider.class);
        int tall = bind(BarcodeArchitectWidgetProviderVertical.class);
        int[][] sizes = {{wide, 360, 160}, {tall, 160, 360}};
        for (int[] w : sizes) {
            Activity screen = configure(configureIntent(w[0])).get();
            pick(screen, row);
            // Picking a row finishes the configure screen with RESULT_OK and the widget id, which
            // the host needs to keep the widget.
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(w[0], shadowOf(screen).getResultIntent()
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

            // The picked barcode is drawn at once, at the pixel size expected for each provider.
            Bitmap drawn = ((BitmapDrawable) image(w[0]).getDrawable()).getBitmap();
            assertEquals(w[1], drawn.getWidth());
            assertEquals(w[2], drawn.getHeight());

            Intent opened = tap(w[0]);
            assertEquals(FullscreenActivity.class.getName(), opened.getComponent().getClassName());
            // Tapping a configured widget opens the fullscreen view of its row, passed as the _id
            // extra.
            assertEquals(row, opened.getIntExtra("_id", 0));
        }

        // The host removes the tall widget: its choice goes, the wide one's stays.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, BarcodeArchitectWidgetProviderVertical.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, tall));
        // The deletion broadcast is handled on the main looper, so the looper is idled before the
        // stored choices are read.
        shadowOf(Looper.getMainLooper()).idle();
        // loadBarcodeIDPref gives 0 for a widget with no stored choice.
        assertEquals(0, BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(app, tall));
        assertEquals(row, BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(app, wide));
    }

    @Test
    public void editAndDeleteRefreshBothProvidersWidgets() throws Exception {
        int row = add("Tea", "", "12345670", 6);
        int[] widgets = {bind(BarcodeArchitectWidgetProvider.class), bind(BarcodeArchitectWidgetProviderVertical.class)};
        Bitmap[] before = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            // Both widgets show the same row, so one edit must refresh the widgets of both
            // providers.
            pick(configure(configureIntent(widgets[i])).get(), row);
            before[i] = ((BitmapDrawable) image(widgets[i]).getDrawable()).getBitmap();
        }

        // Edit: change the value and save.
        BarcodeEditActivity edit = Robolectric.buildActivity(BarcodeEditActivity.class,
                new Intent(app, BarcodeEditActivity.class).putExtra("_id", row)).setup().get();
        ((EditText) edit.findViewById(R.id.barcode_edit)).setText("96385074");
        shadowOf(edit).clickMenuItem(10);
        // Idling lets the refresh that the save triggers reach the providers before the images are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            // A new bitmap object shows the widget was redrawn; the pixels themselves are not
            // compared.
            assertNotSame(before[i], ((BitmapDrawable) image(widgets[i]).getDrawable()).getBitmap());
        }

        // Delete from the list's context menu and confirm: the widgets now lead to configuration.
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // The context menu only asks for confirmation; the row goes once the dialog's positive
        // button is clicked.
        list.onContextItemSelected(rowItem(2, row));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int widget : widgets) {
            Intent opened = tap(widget);
            // A widget whose row is gone opens its configure screen with its own widget id, so a
            // new row can be picked.
            assertEquals(BarcodeArchitectWidgetConfigure.class.getName(), opened.getComponent().getClassName());
            assertEquals(widget, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }

        // Android 8+ delivers a broadcast to manifest receivers only when it names the package.
        assertFalse(shadowOf(app).getBroadcastIntents().isEmpty());
        // The recorded broadcasts are those the app sent during the edit and the delete, so each
        // refresh is checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(app.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void configureScreenResult() throws Exception {
        add("Tea", "", "12345670", 6);
        int coffee = add("Coffee", "", "96385074", 6);

        // Without a widget id the screen closes at once, cancelled.
        Activity screen = configure(new Intent(app, BarcodeArchitectWidgetConfigure.class)).get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Leaving without a pick cancels the placement and stores nothing.
        int widget = bind(BarcodeArchitectWidgetProvider.class);
        ActivityController<? extends Activity> left = configure(configureIntent(widget));
        // Pausing stands for leaving the screen; the activity then finishes itself as cancelled.
        left.pause();
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
        assertEquals(0, BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(app, widget));

        // A search narrows the list; the pick stores that barcode for this widget only.
        screen = configure(configureIntent(widget)).get();
        MenuBuilder menu = new MenuBuilder(screen);
        // The options menu is built on a MenuBuilder by hand, so the search view can be reached
        // without an action bar.
        screen.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("Coffee", false);
        ListView list = screen.findViewById(R.id.widget_list);
        // Only Coffee's row matches the query.
        assertEquals(1, list.getAdapter().getCount());
        pick(screen, coffee);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(coffee, BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(app, widget));
        // The next id was never bound, so nothing is stored for it; the choice is kept per widget
        // id.
        assertEquals(0, BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(app, widget + 1));
    }
}
