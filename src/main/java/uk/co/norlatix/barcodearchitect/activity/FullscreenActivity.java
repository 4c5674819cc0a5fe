/*
 * Shows every stored barcode record as a swipeable full-screen page and lets the user share,
 * export or copy the one on screen. onCreate hides the title and action bar, builds the pager from
 * a database query, then takes the starting row id from saved state or, overriding it, from the
 * launching intent's extras. goToRow and getCurrentRowID both map between pager positions and
 * record ids by asking the adapter for the fragment at a position and reading its barcode id. The
 * options menu and the context menu offer the same four items and send them to the same handlers
 * with the current page's id.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;
import java.util.Vector;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerAdapter;
import uk.co.norlatix.barcodearchitect.barcodepager.BarcodePagerTabFragment;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;

public class FullscreenActivity extends BaseActivity {
	private ViewPager2 mPager;
	private BarcodePagerAdapter mPagerAdapter;
	/**
	 * Row id to show on creation and again on each resume; 0 means no particular row, which
	 * goToRow ignores.
	 */
	private int mStartRowId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs.
		mCanChangeTheme = false;

		super.onCreate(savedInstanceState);

		try {
			// Window features must be requested before setContentView, so this block has to stay
			// ahead of the setContentView call below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			final ActionBar ab = getSupportActionBar();
			if (ab != null)
				ab.hide();
		} catch (NullPointerException ex) {
			Log.e("Error", ex.getMessage());
		}

		setContentView(R.layout.barcode_pager);
		setTitle(R.string.app_name);
		initialisePaging();

		mStartRowId = 0;
		if (savedInstanceState != null) {
			mStartRowId = HelperMethods.getRowId(savedInstanceState);
		}
		mPager = super.findViewById(R.id.barcodepager);

		// Extras are read after the saved state and the same intent is still attached after
		// recreation, so an id in the extras always wins over a saved one.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mStartRowId = HelperMethods.getRowId(extras);
		}
		goToRow(mStartRowId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-selects the starting row, not the page last viewed, each time the activity returns to
		// the foreground.
		goToRow(mStartRowId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the id of the page now shown, or 0 when there is no pager.
		outState.putInt("_id", getCurrentRowID());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;

		// These item ids must match the cases in onOptionsItemSelected and
		// onContextItemSelected.
		item = menu.add(Menu.NONE, SHARE_ID, Menu.NONE, R.string.menu_share);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_share), false);

		item = menu.add(Menu.NONE, EXPORT_ID, Menu.NONE, R.string.menu_export);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_export), false);

		item = menu.add(Menu.NONE, COPY_CLIP_ID, Menu.NONE, R.string.menu_copy);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_copy), false);

		item = menu.add(Menu.NONE, CLOSE_ID, Menu.NONE, R.string.menu_close);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_back), false);

		return true;
	}

	/**
	 * Linear search from page 0: for rowParam 7 and pages holding ids 3, 7 and 9 it stops at
	 * position 1 and jumps there without animation. An id of 0 or less, or one not found, leaves
	 * the pager where it is.
	 */
	private void goToRow(final int rowParam) {
		if (mPager == null || rowParam <= 0)
			return;

		for (int i = 0; i < mPagerAdapter.getItemCount(); i++) {
			final BarcodePagerTabFragment frag = (BarcodePagerTabFragment) mPagerAdapter.createFragment(i);
			final int id = frag.getBarcodeID();
			if (id > 0 && id == rowParam) {
				mPager.setCurrentItem(i, false);
				return;
			}
		}
	}

	private int getCurrentRowID() {
		if (mPager == null)
			return 0;

		final int i = mPager.getCurrentItem();
		// Reads the record id for a position through the adapter, the same lookup goToRow uses.
		final BarcodePagerTabFragment frag = (BarcodePagerTabFragment) mPagerAdapter.createFragment(i);
		return frag.getBarcodeID();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case SHARE_ID:
			share(getCurrentRowID());
			return true;
		case EXPORT_ID:
			export(getCurrentRowID());
			return true;
		case COPY_CLIP_ID:
			copy(getCurrentRowID());
			return true;
		case CLOSE_ID:
			setResultAndClose();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuItem item;

		item = menu.add(Menu.NONE, SHARE_ID, Menu.NONE, R.string.menu_share);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_share), false);

		item = menu.add(Menu.NONE, EXPORT_ID, Menu.NONE, R.string.menu_export);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_export), false);

		item = menu.add(Menu.NONE, COPY_CLIP_ID, Menu.NONE, R.string.menu_copy);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_copy), false);

		item = menu.add(Menu.NONE, CLOSE_ID, Menu.NONE, R.string.menu_close);
		setMenuItem(item, ThemeHelper.getThemeIcon(this, R.attr.ic_back), false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case SHARE_ID:
			share(getCurrentRowID());
			return true;
		case EXPORT_ID:
			export(getCurrentRowID());
			return true;
		case COPY_CLIP_ID:
			copy(getCurrentRowID());
			return true;
		case CLOSE_ID:
			setResultAndClose();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void initialisePaging() {
		final List<Fragment> fragments = new Vector<>();
		fillPageData(fragments);
		mPagerAdapter = new BarcodePagerAdapter(super.getSupportFragmentManager(), super.getLifecycle(), fragments);
		mPager = super.findViewById(R.id.barcodepager);
		mPager.setAdapter(mPagerAdapter);
	}

	private void fillPageData(final List<Fragment> fragments) {

		// Every record is loaded, and each cursor row becomes one page in cursor order.
		final Cursor c = mDbHelper.fetchAllData("");

		// With no cursor or no rows, a single page built from a null record keeps the pager from
		// being empty.
		if (c == null || c.isAfterLast()) {
			fragments.add(BarcodePagerTabFragment.newInstance(null));
			return;
		}

		try {
			while (c.moveToNext()) {
				final BarcodeRecord rec = new BarcodeRecord(c);
				fragments.add(BarcodePagerTabFragment.newInstance(rec));
			}

		} finally {
			// Closed in finally so the cursor is released even if building a record throws.
			c.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// consume the menu key
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
