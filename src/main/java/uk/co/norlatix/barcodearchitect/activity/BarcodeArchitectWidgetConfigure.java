package uk.co.norlatix.barcodearchitect.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.widget.BarcodeArchitectWidgetProvider;

public class BarcodeArchitectWidgetConfigure extends BaseListActivity {

	/**
	 * Shares the preferences file with the provider class, whose name it matches. Each widget gets
	 * its own key.
	 */
	private static final String PREFS_NAME = "uk.co.norlatix.barcodearchitect.widget.BarcodeArchitectWidgetProvider";
	private static final String PREF_PREFIX_KEY = "barcodeid_";

	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_configure);

		loadListControls(R.id.widget_list, R.id.widget_lbl, R.id.widget_no_data, false, false);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		fillData();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final BarcodeArchitectWidgetConfigure context = BarcodeArchitectWidgetConfigure.this;
				// The adapter row id is used as the barcode id and narrowed to int.
				int barcodeViewID = Long.valueOf(id).intValue();

				// Stored under "barcodeid_" plus the widget id. For example, widget 42 uses
				// "barcodeid_42".
				saveBarcodeIDPref(context, mAppWidgetId, barcodeViewID);

				BarcodeArchitectWidgetProvider.updateAppWidget(context, AppWidgetManager.getInstance(context),
						mAppWidgetId, barcodeViewID);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
	}

	/**
	 * Leaving the screen in any way ends configuration. Unless a barcode was chosen, the result is
	 * still RESULT_CANCELED, so the host drops the widget.
	 */
	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		setSearchMenuItem(menu);
		return true;
	}

	// Write the selected barcode id to the SharedPreferences object for this widget
	private static void saveBarcodeIDPref(Context context, int appWidgetId, int barcodeId) {
		// apply() writes to disk asynchronously, but the in-memory value
		// is visible to later reads immediately.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		editor.putInt(PREF_PREFIX_KEY + appWidgetId, barcodeId);
		editor.apply();
	}

	// Read the barcode id from the SharedPreferences object for this widget.
	// If it cannot be read, the preference is removed and -1 is returned
	public static int loadBarcodeIDPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int barcodeId = 0;
		try {
			barcodeId = HelperMethods.getRowId(prefs, PREF_PREFIX_KEY + appWidgetId);
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
			deleteBarcodeIDPref(context, appWidgetId);
			return -1;
		}
		return barcodeId;
	}

	public static void deleteBarcodeIDPref(Context context, int appWidgetId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		// Removing a key that does not exist has no effect, so this can be called for any widget
		// id.
		editor.remove(PREF_PREFIX_KEY + appWidgetId);
		editor.apply();
	}

}
