/*
 * Fills app widgets with a stored barcode. onUpdate reads the barcode id that the configure
 * activity saved for each widget and passes it to updateAppWidget, and onDeleted removes those
 * saved ids. A WIDGET_UPDATE broadcast that carries any extras re-runs onUpdate for every widget
 * of the receiving class. updateAppWidget loads the record, paints it into a bitmap and sets the
 * click target: the fullscreen view of that barcode, or the configure activity when nothing was
 * drawn.
 */
package uk.co.norlatix.barcodearchitect.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.activity.BarcodeArchitectWidgetConfigure;
import uk.co.norlatix.barcodearchitect.activity.FullscreenActivity;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

public class BarcodeArchitectWidgetProvider extends AppWidgetProvider {

    public static final String WIDGET_UPDATE = "uk.co.norlatix.barcodearchitect.WIDGET_UPDATE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int barcodeID;

        for (int appWidgetId : appWidgetIds) {

            barcodeID = BarcodeArchitectWidgetConfigure.loadBarcodeIDPref(context, appWidgetId);

            updateAppWidget(context, appWidgetManager, appWidgetId, barcodeID);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            BarcodeArchitectWidgetConfigure.deleteBarcodeIDPref(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (WIDGET_UPDATE.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();
            // A broadcast without extras is ignored, even though the extras themselves are never
            // read.
            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // The receiving provider's own class, so the vertical subclass refreshes its own
                // widgets.
                ComponentName thisAppWidgetComponentName =
                        new ComponentName(context.getPackageName(), getClass().getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);

                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }

    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int barcodeId) {

        // Settings are reloaded from the context on every update, before any barcode is built or
        // painted.
        Settings.getInstance().reload(context);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // id of the barcode to open on click, only set once it has been drawn
        int displayedBarcodeId = 0;
        Barcode barcode = null;
        // try and create a barcode object for specified id
        try {
            barcode = getBarcode(context, barcodeId);
        } catch (Exception e) {
            // Any failure while loading or building the barcode is treated like a missing record:
            // barcode stays null, and the click falls through to the configure activity.
            barcodeId = 0;
        }

        if (barcode != null) {

            // get widget size from the provider's minimum width/height
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

            // With no provider info, no image is set and displayedBarcodeId stays 0, so the widget
            // opens the configure activity.
            if (appWidgetInfo != null) {

                // create bitmap
                Point size = new Point();
                // The bitmap is sized from the provider's declared minimum size, not the widget's
                // current size. The provider info holds it in pixels already.
                size.x = appWidgetInfo.minWidth;
                size.y = appWidgetInfo.minHeight;

                // ARGB_8888 takes 4 bytes per pixel, so a 250x110 minimum gives a bitmap of
                // 110,000 bytes.
                Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                barcode.paint(bmp);

                // Only a non-white background is pushed to the holder; a white one leaves the
                // layout's own background in place.
                if(barcode.getBackgroundColor() != Color.WHITE) {
                    try {
                        views.setInt(R.id.widget_barcode_holder, "setBackgroundColor", barcode.getBackgroundColor());
                    } catch (Exception e) {
                        // unable to set background color
                    }
                }

                views.setImageViewBitmap(R.id.widget_barcode_img, bmp);
                // This is the only place a nonzero id is set, so an id of 0 or below also routes
                // the click to the configure activity.
                displayedBarcodeId = barcodeId;
            }
        }

        Intent clickIntent;
        if (displayedBarcodeId > 0) {
            // launch full screen barcode
            clickIntent = new Intent(context, FullscreenActivity.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The fullscreen activity gets the barcode id under the key "_id".
            clickIntent.putExtra("_id", displayedBarcodeId);

        } else {

            // launch configure activity
            clickIntent = new Intent(context, BarcodeArchitectWidgetConfigure.class);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }

        // FLAG_IMMUTABLE is added only above API 23 (M). FLAG_UPDATE_CURRENT makes an existing
        // matching PendingIntent take this intent's extras.
        int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        // This applies to both branches, so the configure intent gets the same flags as the
        // fullscreen one.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Using appWidgetId as the request code keeps one PendingIntent per widget; otherwise
        // intents that differ only in extras would match and share one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, appWidgetId, clickIntent,
                        flags);
        views.setOnClickPendingIntent(R.id.widget_barcode_img, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static Barcode getBarcode(Context context, int barcodeID) {

        // The connection is opened before the lookup and closed in the finally block, even when
        // the fetch or build throws; the exception still reaches the caller's catch.
        DataBaseAccess dba = new DataBaseAccess(context);
        dba.open();

        try {
            BarcodeRecord br = dba.fetchDataByID(barcodeID);
            if(br == null)
                return null;

            return Barcode.build(br, false);

        } finally {
            dba.close();
        }
    }
}
