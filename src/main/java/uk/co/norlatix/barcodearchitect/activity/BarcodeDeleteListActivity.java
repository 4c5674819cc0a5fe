/*
 * Shows the barcode list with a checkbox on each row so the user can tick barcodes and delete them
 * in one batch. Row clicks flip a row's checked state and keep the select-all box in step with the
 * rows. The delete menu item counts the ticked rows and asks for confirmation; a confirmed answer
 * collects the ticked ids and hands them to a BatchDeleteTask run through TaskRunner under task id
 * 3. The task reports back through the TaskListener methods: progress calls drive a spinner
 * dialog, and setDataResult closes the screen once rows were deleted. The cancelTasks flag is
 * shared between the lifecycle callbacks and updateProgress, which cancels the running task
 * whenever it finds the flag set.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.tasks.BatchDeleteTask;
import uk.co.norlatix.barcodearchitect.tasks.CancelationCallback;
import uk.co.norlatix.barcodearchitect.tasks.TaskListener;
import uk.co.norlatix.barcodearchitect.tasks.TaskRunner;

public class BarcodeDeleteListActivity extends BaseListActivity implements DialogInterface.OnDismissListener, TaskListener<Integer> {
    private ProgressDialog mProgressDialog;
    private CheckBox mSelectAllChk;

    /**
     * Set on pause, destroy or dialog dismissal and cleared only when a new delete starts;
     * updateProgress and setDataResult both read it.
     */
    private boolean cancelTasks = false;//so that the threads can be stopped

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_list);

        LinearLayout header = findViewById(R.id.barcode_list_header);
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        if (savedInstanceState == null) {
            mQuery = null;
        } else {
            // Restores the query stored under the same key by onSaveInstanceState.
            mQuery = (String) savedInstanceState.getSerializable("BCA_SEARCH_TEXT");
        }

        // Check for search from intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the intent carries any extras, this value replaces the restored query, and
            // becomes null if that key is absent.
            mQuery = extras.getString("BCA_SEARCH_TEXT");
        }

        loadListControls(R.id.barcode_list, R.id.options_lbl, R.id.list_no_data, true, true);

        TextView selAll = findViewById(R.id.del_select_all);
        mSelectAllChk = findViewById(R.id.del_select_all_chk);

        // The max of 100 is only a starting value, because updateProgress sets the max again on
        // every report.
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setTitle(R.string.title_working);
        this.mProgressDialog.setMessage("");
        this.mProgressDialog.setIndeterminate(false);
        this.mProgressDialog.setMax(100);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Dismissing the dialog sets cancelTasks, so the task is cancelled at its next progress
        // report; touches outside it are ignored by the line above.
        this.mProgressDialog.setOnDismissListener(this);

        fillData();

        // The label passes false so checkAllTick flips the box itself, while a click on the
        // checkbox passes true because the box has already toggled.
        selAll.setOnClickListener(v -> checkAllTick(false));

        mSelectAllChk.setOnClickListener(v -> checkAllTick(true));

        //list item click event//
        this.mListView.setOnItemClickListener((l, view, p, id) -> {
            if (view != null) {
                try {

                    // The row view's id is the key used to read and set that row's checked state.
                    int viewId = view.getId();
                    boolean checkedState = onGetCheckedStateEvent(viewId);
                    onSetCheckedState(viewId, !checkedState);
                    adapterNotifyDataSetChanged();
                    // Re-syncs the select-all box after every single-row toggle.
                    checkAllState();

                } catch (Exception ex) {
                    Log.d("ListView error", ex.getMessage());
                }
            }
        });
    }

    /**
     * Ticks the select-all box when no row is unchecked and clears it when at least one is,
     * calling setChecked only when the box differs; for 3 rows with 2 ticked, unchecked is 1, so a
     * ticked box is cleared. AtomicInteger serves as a mutable counter the lambda can update.
     */
    private void checkAllState() {
        if (this.mSelectAllChk == null)
            return;

        AtomicInteger unchecked = new AtomicInteger();

        forEachListItem((id, checked) -> {
            if (!checked) {
                unchecked.getAndIncrement();
            }
        });

        boolean tick = this.mSelectAllChk.isChecked();

        if (unchecked.get() == 0 && !tick) {
            this.mSelectAllChk.setChecked(true);
        } else if (unchecked.get() > 0 && tick) {
            this.mSelectAllChk.setChecked(false);
        }
    }

    /**
     * Applies the select-all box's state to every row, flipping the box first when the call came
     * from the label.
     */
    private void checkAllTick(boolean fromCheckBox) {

        if (this.mSelectAllChk == null)
            return;

        boolean isChecked = this.mSelectAllChk.isChecked();

        if (!fromCheckBox) {
            //toggle select all checkbox//
            isChecked = !isChecked;
            this.mSelectAllChk.setChecked(isChecked);
        }

        setAllListViewCheckBoxes(isChecked);
        adapterNotifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BCA_SEARCH_TEXT", this.mQuery);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        setSearchMenuItem(menu);

        /*Delete*/
        MenuItem deleteMenu = menu.add(Menu.NONE, DELETE_LIST, Menu.NONE, R.string.menu_delete);
        setMenuItem(deleteMenu, ThemeHelper.getThemeIcon(this, R.attr.ic_discard), true);
        /*cancel*/
        MenuItem cancelMenu = menu.add(Menu.NONE, DISCARD_ID, Menu.NONE, R.string.menu_cancel);
        setMenuItem(cancelMenu, ThemeHelper.getThemeIcon(this, R.attr.ic_cancel), true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // These are the ids given to the cancel and delete items in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case DISCARD_ID:
                setResultAndClose();
                return true;
            case DELETE_LIST:
                // Counts the ticked rows so an empty selection shows a message instead of the
                // dialog.
                AtomicInteger checked = new AtomicInteger();
                forEachListItem((id, isChecked) -> {
                    if (isChecked) {
                        checked.getAndIncrement();
                    }
                });

                if (checked.get() > 0) {
                    // The 0 fills the barcode id slot, and DELETE_ID comes back as the action
                    // argument of doConfirmDialogClick.
                    confirmDialog(getString(R.string.confrim_deletes_title), getString(R.string.confrim_deletes), ThemeHelper.getThemeIcon(this, R.attr.ic_warning), 0, DELETE_ID);
                } else {
                    popMessage(R.string.msg_nothing_to_delete);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void doConfirmDialogClick(int barcodeId, int action, boolean confirmation) {

        // DELETE_ID matches the last argument passed to confirmDialog in onOptionsItemSelected.
        if (confirmation && action == DELETE_ID) {
            // Ids are gathered after confirmation, so they reflect the ticks at that moment.
            List<Integer> selectList = new ArrayList<>();
            forEachListItem((id, checked) -> {
                if (checked) {
                    selectList.add(id);
                }
            });
            onStartDeleteTask(selectList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running task at its next progress report.
        this.cancelTasks = true;
        // hideProgressBar skips a destroyed activity, so a dialog still showing is closed here.
        if (this.mProgressDialog != null) this.mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-delete also stops the task, because the flag is only cleared when
        // a new delete starts.
        this.cancelTasks = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        this.cancelTasks = true;
    }

    private void onStartDeleteTask(List<Integer> barcodeIdList) {

        //nothing selected, nothing to delete//
        if (barcodeIdList == null || barcodeIdList.isEmpty())
            return;

        //allow the new task to run//
        this.cancelTasks = false;

        // Task id 3 is the value setDataResult checks to recognise this task's result.
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new BatchDeleteTask(this, barcodeIdList, 3));
    }

    @Override
    public void setDataResult(Integer result, int taskId) {

        // Results arriving after the activity has ended are dropped.
        if (isDestroyed() || isFinishing())
            return;

        if (taskId == 3) {
            // A null result or 0 shows the nothing-found message; any other count, e.g. 5, shows
            // the deleted message and closes the screen.
            if (result == null) {
                popMessage(R.string.msg_nothing_found_to_delete);
            } else {
                if (result != 0) {
                    popMessage(R.string.msg_deleted_multi);
                    setResultAndClose();
                    return;
                }
                popMessage(R.string.msg_nothing_found_to_delete);
            }

            // Reached only for null or 0, and reloads the list only when the run was cancelled.
            if (this.cancelTasks)
                fillData();
        }
    }

    @Override
    public void showProgressBar() {

        if (isDestroyed() || isFinishing())
            //the view is not running//
            return;

        if (this.mProgressDialog != null) {
            this.mProgressDialog.setMessage("Working..");
            this.mProgressDialog.show();
        }
    }

    @Override
    public void hideProgressBar() {

        if (isDestroyed() || isFinishing())
            //the view is not running//
            return;

        if (this.mProgressDialog != null) {
            this.mProgressDialog.dismiss();
        }
    }

    @Override
    public void updateProgress(CancelationCallback callback, int taskId, int value, int max) {

        // A finishing or destroyed activity stops the task rather than updating a dead dialog.
        if (isDestroyed() || isFinishing()) {
            //the view is not running//
            callback.cancel();

            return;
        }

        if (this.cancelTasks) {
            callback.cancel();
        } else {
            if (this.mProgressDialog != null) {
                // Max is set before progress so the value falls within range; for value 4 and max
                // 10 the message reads "Deleting 4 of 10".
                this.mProgressDialog.setMax(max);
                this.mProgressDialog.setProgress(value);
                this.mProgressDialog.setMessage("Deleting " + value + " of " + max);
            }

        }
    }

    @Override
    public Context getContext() {
        // Gives the task this activity as its Context.
        return this;
    }
}
