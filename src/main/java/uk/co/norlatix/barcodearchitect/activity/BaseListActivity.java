/*
 * Base for screens that list saved barcodes, with a search filter and optional check boxes.
 * loadListControls must run first to bind the list, caption and no-data views. fillData then
 * queries the database with the current filter in mQuery, rebuilds the checked-state map for the
 * returned rows and sets a new BarcodeCursorAdapter. The search view, the back key and the
 * fallback search menu item all change mQuery through setQueryText and then refill the list. Check
 * states live in mCheckedItems, keyed by row id in cursor order, and are read and written through
 * onGetCheckedStateEvent, onSetCheckedState and setAllListViewCheckBoxes.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.ThemeHelper;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "unused", "EmptyMethod"})
public abstract class BaseListActivity extends BaseActivity implements BarcodeCursorAdapterEvent {

    protected ListView mListView;
    private TextView mListCaption;
    private TextView mListNoDataCaption;
    // Caption text that is restored when the filter is cleared.
    private String mOriginalListCaption="";
    protected String mQuery;

    // Maps row id to checked flag, in the order the rows came from the last query; a flag survives
    // a refill for any row that still appears.
    private final LinkedHashMap<Integer,Boolean> mCheckedItems = new LinkedHashMap<>();
    // When false, every row reports unchecked, whatever the map holds.
    private boolean showCheckBoxes = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typing on this screen starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    // Must run before fillData, which uses the list view and the no-data view. If there is no
    // caption view, the saved_barcodes string is used as the original caption.
    protected void loadListControls(int listViewId, int listCaptionId, int listNoDataCaptionId,boolean showCheckBoxes,boolean allowMultiCheck) {
        this.showCheckBoxes = showCheckBoxes;
        mListView =  findViewById(listViewId);
        mListCaption = findViewById(listCaptionId);
        mListNoDataCaption = findViewById(listNoDataCaptionId);
        if(mListCaption!=null) {
            mOriginalListCaption = mListCaption.getText().toString();
        }else{
            mOriginalListCaption = getString(R.string.saved_barcodes);
        }
        if(allowMultiCheck) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
    }

    void setSearchMenuItem(Menu menu) {
        // Falls back to a plain menu item unless the search view gets set up
        boolean addAction = true;
        try {
            getMenuInflater().inflate(R.menu.action_search, menu);

            MenuItem menuItem = menu.findItem(R.id.action_search);
            if (menuItem != null) {
                menuItem.setIcon(ThemeHelper.getThemeIcon(this,R.attr.ic_search));
                if (Settings.getInstance().getShowActionBarText()) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                }
                final SearchView searchView = (SearchView) menuItem.getActionView();
                if (searchView != null) {
                    // Get the SearchView and set the searchable configuration
                    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        addAction = false;
                        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
                        searchView.setMaxWidth(2560); // fudge to make search box take up all action bar.
                        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                Log.d("SearchMenu", "doMenuItemActionExpand");
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                // Collapsing the search refills the list but leaves mQuery as it
                                // was.
                                doMenuItemActionCollapse(item);
                                return true;
                            }
                        });
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String s) {
                                doUpdateSearchResults(s);
                                // Both submitting and each change of text refilter the list;
                                // returning false leaves the default handling to the SearchView.
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String s) {
                                doUpdateSearchResults(s);
                                return false;
                            }
                        });
                    }else{
                        addAction = true;
                    }
                }else{
                    addAction = true;
                }
            }else{
                addAction = true;
            }
        } catch (Exception e) {
            Log.d("setSearchMenuItem", "error " + e.getMessage());
        }
        // addAction stays true when the menu item, its SearchView or the search manager is
        // missing, or when an exception is thrown before the manager is found; a plain SEARCH_ID
        // item then takes the place of the inflated one.
        if (addAction) {
            MenuItem item = menu.add(Menu.NONE, SEARCH_ID, Menu.NONE, R.string.menu_search);
            setMenuItem(item, ThemeHelper.getThemeIcon(this,R.attr.ic_search), true);
            menu.removeItem(R.id.action_search);
        }
    }

    private void doMenuItemActionCollapse(MenuItem item) {
        if(item.getItemId() == R.id.action_search) {
            fillData();
        }
    }

    private void doUpdateSearchResults(String arg){
        setQueryText(arg);
        fillData();
    }

    protected void setQueryText(String query){
        mQuery = query;
        if(mListCaption != null) {
            // A null or empty query restores the original caption; otherwise the caption is the
            // filtered_barcodes text followed by the query, e.g. that text followed by "milk".
            if(mQuery == null || mQuery.equals("")){
                mListCaption.setText(mOriginalListCaption);
            }else{
                String filteredBarcodes = getResources().getString(R.string.filtered_barcodes);
                mListCaption.setText(filteredBarcodes + mQuery);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // While a filter is active, back clears it and refills the list; only the next press
        // leaves the screen.
        if(mQuery != null && !mQuery.equals("")) {
            setQueryText("");
            fillData();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SEARCH_ID) {
            // Selected only when the fallback item was added; it opens the system search.
            onSearchRequested();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void fillData() {
        Cursor cursor = mDbHelper.fetchAllData(mQuery);
        startManagingCursor(cursor);
        // A cursor that has not been moved reports isAfterLast only when it has no rows, so this
        // branch runs for a non-empty result.
        if(cursor!= null && !cursor.isAfterLast()) {
            // Old states are copied so the map can be rebuilt for exactly the returned rows, e.g.
            // previous {3:true, 5:false} and new rows 3 and 4 give {3:true, 4:false}.
            LinkedHashMap<Integer, Boolean> previousChecks = new LinkedHashMap<>(mCheckedItems);
            mCheckedItems.clear();
            while(cursor.moveToNext()) {
                int id_column_index = cursor.getColumnIndexOrThrow("_id");
                int rowid = cursor.getInt(id_column_index);
                // A duplicate id keeps its first position.
                if(!mCheckedItems.containsKey(rowid)) {
                    mCheckedItems.put(rowid,false);
                }
            }
            // The loop left the cursor past the last row, so it is moved back before the adapter
            // uses it.
            cursor.moveToFirst();

            if(!previousChecks.isEmpty()){
                for(Map.Entry<Integer,Boolean> k : mCheckedItems.entrySet()){
                    if(previousChecks.containsKey(k.getKey())){
                        // put on an existing key only replaces its value, so it is allowed during
                        // iteration and keeps the cursor order.
                        mCheckedItems.put(k.getKey(),previousChecks.get(k.getKey()));
                    }
                }
            }

            mListNoDataCaption.setVisibility(View.GONE);
            BarcodeCursorAdapter barcodeListAdapter = new BarcodeCursorAdapter(this, this, cursor, showCheckBoxes);
            mListView.setAdapter(barcodeListAdapter);
        }else{
            // No rows are shown, so none stays checked.
            mCheckedItems.clear();
            mListNoDataCaption.setVisibility(View.VISIBLE);
            mListView.setAdapter(null);
        }
    }

    @Override
    public boolean onGetCheckedStateEvent(int id) {
        if (showCheckBoxes == false) {
            return false;
        }
        // An id not seen yet is added as unchecked, so forEachListItem and
        // setAllListViewCheckBoxes also cover it.
        if (!mCheckedItems.containsKey(id)) {
            mCheckedItems.put(id,false);
            return false;
        }else{
            Boolean checked = mCheckedItems.get(id);
            return checked !=null ? checked : false;
        }
    }

    public void forEachListItem(onListItemCallBack cb){
        for(Map.Entry<Integer,Boolean> k : mCheckedItems.entrySet()){
            cb.call(k.getKey(),k.getValue());
        }
    }

    public void setAllListViewCheckBoxes(boolean checked) {
        // Only the values of existing ids change, so the map keeps its size and order; the list is
        // not redrawn until adapterNotifyDataSetChanged is called.
        forEachListItem((id,oldChecked)->{
            mCheckedItems.put(id,checked);
        });
    }

    public void onSetCheckedState(int id,boolean checked) {
        mCheckedItems.put(id,checked);
    }

    protected void adapterNotifyDataSetChanged(){
        if(mListView!=null) {
            ListAdapter adapter = mListView.getAdapter();
            // Does nothing when there is no list or no BarcodeCursorAdapter, as after a fillData
            // that found no rows.
            if (adapter instanceof BarcodeCursorAdapter) {
                ((BarcodeCursorAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    protected interface onListItemCallBack{
        void call(int id,boolean checked);
    }

}
