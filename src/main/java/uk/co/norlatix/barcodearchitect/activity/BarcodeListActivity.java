/*
 * Shows the stored barcodes in a list, refreshed through fillData, and routes list taps,
 * options-menu items and context-menu items to editing, viewing, deletion, sharing and export.
 * Editing, batch import and bulk deletion run in other activities through result launchers
 * registered in onCreate, and each one refreshes the list when it returns, whatever the result.
 * Exporting or sharing the whole list goes from the menu to a format dialogue, then
 * onExportOrShareDialogClick, then onStartWorker, which runs a BatchExportTask with task id 3.
 * That task reports back through the TaskListener callbacks, ending in onPostExportItemsTask. The
 * cancelTasks flag links the lifecycle callbacks to updateProgress: pausing, destroying or
 * dismissing the progress dialogue sets it, and the next progress report then cancels the task.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;

import uk.co.norlatix.barcodearchitect.PermissionsHelper;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchContract;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchContractArgs;
import uk.co.norlatix.barcodearchitect.contract.BarcodeContractArgs;
import uk.co.norlatix.barcodearchitect.contract.BarcodeListDeleteContract;
import uk.co.norlatix.barcodearchitect.contract.EditBarcodeContract;
import uk.co.norlatix.barcodearchitect.dialogue.OptionsDialogue;
import uk.co.norlatix.barcodearchitect.fileIo.FileContentHelper;
import uk.co.norlatix.barcodearchitect.tasks.BatchExportArgs;
import uk.co.norlatix.barcodearchitect.tasks.BatchExportResult;
import uk.co.norlatix.barcodearchitect.tasks.BatchExportTask;
import uk.co.norlatix.barcodearchitect.tasks.CancelationCallback;
import uk.co.norlatix.barcodearchitect.tasks.TaskListener;
import uk.co.norlatix.barcodearchitect.tasks.TaskResult;
import uk.co.norlatix.barcodearchitect.tasks.TaskRunner;

public class BarcodeListActivity extends BaseListActivity
        implements DialogInterface.OnDismissListener, TaskListener<TaskResult> {
    /**
     * Spinner dialogue built once in onCreate and reused for every export; because this activity
     * is its dismiss listener, closing it by any route sets cancelTasks.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by onPause, onDestroy and onDismiss, and cleared only when onStartWorker actually starts
     * a task; updateProgress polls it on each report and cancels the task when it is true.
     */
    private boolean cancelTasks = false;
    /**
     * Kept as a field so onRequestPermissionsResult can restart the same export, with the same
     * format, query and menu id, once storage permission is granted.
     */
    private BatchExportArgs mBatchExportArgs;
    private ActivityResultLauncher<BarcodeContractArgs> editBarcodeLauncher;
    private ActivityResultLauncher<BarcodeBatchContractArgs> batchBarcodeLauncher;
    private ActivityResultLauncher<String> barcodeListDeleteLauncher;

    /**
     * Initialise list
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_list);
        loadListControls(R.id.barcode_list, R.id.options_lbl, R.id.list_no_data, false, false);
        // Sets the query from the launching intent and fills the list, so a search intent opens
        // straight onto filtered results.
        handleIntent(getIntent());
        registerForContextMenu(mListView);

        // setMax(100) is only a starting value, because updateProgress replaces the maximum on
        // every report.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_working);
        mProgressDialog.setMessage("");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCanceledOnTouchOutside(false); // stop it being cancelled by touching outside - busy dialogue
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // This listener also fires when hideProgressBar dismisses the dialogue at the end of a
        // task, so cancelTasks is true after each export until the next start resets it.
        mProgressDialog.setOnDismissListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row id is a long, and intValue keeps only its low 32 bits, so ids
                // above Integer.MAX_VALUE would wrap. The int form is what the view, edit and
                // delete helpers take.
                int _id = Long.valueOf(id).intValue();
                // Only the exact setting value "View" opens the fullscreen view; any other value
                // opens the editor for that row.
                if (Settings.getInstance().getListAction().equals("View")) {
                    viewFullscreen(_id, true);
                } else {
                    editData(_id);
                }
            }
        });

        // Result launchers must be registered before the activity is started, which is why this
        // happens in onCreate. Each callback ignores the returned value and simply reloads the
        // list.
        editBarcodeLauncher = registerForActivityResult(new EditBarcodeContract(), regardlessOfResult -> fillData());
        batchBarcodeLauncher = registerForActivityResult(new BarcodeBatchContract(), regardlessOfResult -> fillData());
        barcodeListDeleteLauncher = registerForActivityResult(new BarcodeListDeleteContract(), regardlessOfResult -> fillData());
    }

    /**
     * Handle new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handle intent stuff
     */
    private void handleIntent(Intent intent) {

        // A search intent supplies the query text; any other intent clears it, so a normal launch
        // or a new non-search intent shows the unfiltered list.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setQueryText(intent.getStringExtra(SearchManager.QUERY));
        } else {
            setQueryText("");
        }

        fillData();
    }

    /**
     * Create menu options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        setMenuItem(menu.add(Menu.NONE, CREATE_ID, Menu.NONE, R.string.menu_new),
                ThemeHelper.getThemeIcon(this, R.attr.ic_new), true);
        setSearchMenuItem(menu);

        setMenuItem(menu.add(Menu.NONE, SLIDESHOW_ID, Menu.NONE, R.string.menu_gallery),
                ThemeHelper.getThemeIcon(this, R.attr.ic_slideshow), true);

        setMenuItem(menu.add(Menu.NONE, BATCH_SAVE_ID, Menu.NONE, R.string.menu_import_batch),
                ThemeHelper.getThemeIcon(this, R.attr.ic_import), false);

        setMenuItem(menu.add(Menu.NONE, SHARE_LIST_ID, Menu.NONE, R.string.menu_share_list),
                ThemeHelper.getThemeIcon(this, R.attr.ic_share), false);

        setMenuItem(menu.add(Menu.NONE, EXPORT_LIST_ID, Menu.NONE, R.string.menu_export_list),
                ThemeHelper.getThemeIcon(this, R.attr.ic_export), false);

        setMenuItem(menu.add(Menu.NONE, DELETE_LIST, Menu.NONE, R.string.menu_delete_all),
                ThemeHelper.getThemeIcon(this, R.attr.ic_discard), false);

        setMenuItem(menu.add(Menu.NONE, BAR_INFO_ID, Menu.NONE, R.string.menu_barcode),
                ThemeHelper.getThemeIcon(this, R.attr.ic_about), false);

        setMenuItem(menu.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.menu_settings),
                ThemeHelper.getThemeIcon(this, R.attr.ic_settings), false);

        return true;
    }

    /**
     * Handle menu item press
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CREATE_ID:
                createData();
                return true;
            case BAR_INFO_ID:
                showBarcodeInfoBox();
                return true;
            case DELETE_LIST:
                // Bulk delete is refused when getRecordCount reports zero; otherwise the current
                // query is handed to the delete activity.
                if (mDbHelper.getRecordCount() == 0) {
                    popMessage(R.string.msg_nothing_to_display);
                } else {
                    barcodeListDeleteLauncher.launch(mQuery);
                }
                return true;
            case SETTINGS_ID:
                showSettingsScreen();
                return true;
            case SLIDESHOW_ID:
                viewFullscreen(-1, false);
                return true;
            case EXPORT_LIST_ID:
            // Both items share one handler, which receives the item id to tell saving from
            // sharing.
            case SHARE_LIST_ID:
                exportOrShareList(item.getItemId());
                return true;
            case BATCH_SAVE_ID:
                // Batch import needs no input, so the launcher is started with null.
                this.batchBarcodeLauncher.launch(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start the export task
     */
    private void exportOrShareList(int menuId) {
        // Nothing is offered when there are no records, and the message wording matches whichever
        // menu item was pressed.
        if (mDbHelper.getRecordCount() == 0) {
            if (menuId == SHARE_LIST_ID) {
                popMessage(R.string.msg_nothing_to_share);
            } else {
                popMessage(R.string.msg_nothing_to_export);
            }
            return;
        }
        // The format names come from the exportTypeE array, and the index the user picks comes
        // back as the option and becomes exportID.
        String[] optionsList = getResources().getStringArray(R.array.exportTypeE);
        // The menu id is passed as the dialogue action and comes back in
        // onExportOrShareDialogClick, where EXPORT_LIST_ID means save and SHARE_LIST_ID means share.
        OptionsDialogue eod = OptionsDialogue.newInstance(getResources().getString(R.string.format_dialog), ThemeHelper.getThemeIcon(this, R.attr.ic_export), optionsList, 0, menuId);
        eod.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Accepts only option indices 0 to 2; any other index is dropped without a message, so a
     * fourth entry added to exportTypeE would need this bound raised. For example, option 1 with
     * action EXPORT_LIST_ID gives isSharing false, exportID 1 and menuId EXPORT_LIST_ID. Any
     * action other than the two list actions is passed to the base class.
     */
    @Override
    public void onExportOrShareDialogClick(ExportOrShareAction exportOrShareAction) {
        if (exportOrShareAction.action == SHARE_LIST_ID || exportOrShareAction.action == EXPORT_LIST_ID) {
            if (exportOrShareAction.option >= 0 && exportOrShareAction.option < 3) {
                mBatchExportArgs = new BatchExportArgs();
                // Every action other than EXPORT_LIST_ID is treated as sharing.
                mBatchExportArgs.isSharing = exportOrShareAction.action != EXPORT_LIST_ID;
                mBatchExportArgs.query = mQuery;
                mBatchExportArgs.exportID = exportOrShareAction.option;
                // The menu id travels with the export; onPostExportItemsTask checks the result's
                // menuId to choose between the saved message and the share intent.
                mBatchExportArgs.menuId = exportOrShareAction.action;
                onStartWorker(mBatchExportArgs);
            }
        } else {
            super.onExportOrShareDialogClick(exportOrShareAction);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        setMenuItem(menu.add(Menu.NONE, FULLSCREEN_ID, Menu.NONE, R.string.menu_fullscreen),
                ThemeHelper.getThemeIcon(this, R.attr.ic_fullscreen), false);
        setMenuItem(menu.add(Menu.NONE, EDIT_ID, Menu.NONE, R.string.menu_edit),
                ThemeHelper.getThemeIcon(this, R.attr.ic_edit), false);
        setMenuItem(menu.add(Menu.NONE, EDIT_DESCRIPTION_ID, Menu.NONE, R.string.menu_edit_description),
                ThemeHelper.getThemeIcon(this, R.attr.ic_edit), false);
        setMenuItem(menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.menu_delete),
                ThemeHelper.getThemeIcon(this, R.attr.ic_discard), false);
        setMenuItem(menu.add(Menu.NONE, SHARE_ID, Menu.NONE, R.string.menu_share),
                ThemeHelper.getThemeIcon(this, R.attr.ic_share), false);
        setMenuItem(menu.add(Menu.NONE, EXPORT_ID, Menu.NONE, R.string.menu_export),
                ThemeHelper.getThemeIcon(this, R.attr.ic_export), false);
        setMenuItem(menu.add(Menu.NONE, COPY_CLIP_ID, Menu.NONE, R.string.menu_copy),
                ThemeHelper.getThemeIcon(this, R.attr.ic_copy), false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast relies on the menu having come from an AdapterView, which holds for mListView,
        // the list registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int _id = Long.valueOf(info.id).intValue();
        switch (item.getItemId()) {
            case COPY_CLIP_ID:
                copy(_id);
                return true;
            case DELETE_ID:
                // Deletion waits for confirmation. DELETE_ID is echoed back to
                // doConfirmDialogClick.
                this.confirmDialog(this.getString(R.string.confrim_delete_title), this.getString(R.string.confrim_delete),
                        ThemeHelper.getThemeIcon(this, R.attr.ic_warning), _id, DELETE_ID);
                return true;
            case EDIT_ID:
                editData(_id);
                return true;
            case EDIT_DESCRIPTION_ID:
                editDescription(_id);
                return true;
            case SHARE_ID:
                share(_id);
                return true;
            case EXPORT_ID:
                export(_id);
                return true;
            case FULLSCREEN_ID:
                viewFullscreen(_id, false);
                return true;
        }

        return super.onContextItemSelected(item);
    }



    @Override
    public void doConfirmDialogClick(int id, int action, boolean isYes) {
        if (isYes) {
            // Only DELETE_ID is acted on; other confirmations do nothing here.
            if (action == DELETE_ID) {
                mDbHelper.deleteData(id);
                this.setQueryText("");
                fillData();
                popMessage(R.string.msg_deleted);
                updateWidgets(id);
            }
        }
    }

    // Functions =================================================================

    /**
     * Create new barcode
     */
    private void createData() {
        // Id 0 is what the editor receives for a new barcode rather than an existing row.
        editData(0);
    }

    /**
     * Edit barcode
     */
    private void editData(int id) {
        BarcodeContractArgs args = new BarcodeContractArgs(id, false);
        editBarcodeLauncher.launch(args);
    }

    @Override
    public void doDescriptionDialogClick(int whichButton, int id, String newValue, boolean updateTitle, boolean confirmation) {
        // The base class runs first, so any saving it does happens before the list is reloaded.
        super.doDescriptionDialogClick(whichButton, id, newValue, updateTitle, confirmation);
        // Only a confirmed dialogue refreshes here; other outcomes are left to the base class.
        if (confirmation) {
            fillData();
        }
    }

    /**
     * When the settings screen is closed
     */
    @Override
    protected void onCloseSettingsScreen() {
        super.onCloseSettingsScreen();
        fillData();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.cancelTasks = true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // This is the request code onStartWorker passes to storagePermissionsNeeded.
        if (requestCode == PermissionsHelper.REQUEST_STORAGE_EXPORT_LIST) {
            if (PermissionsHelper.checkPermissionResult(grantResults)) {
                // The stored args are reused, so the export resumes with the choices the user made
                // before the permission prompt.
                this.onStartWorker(this.mBatchExportArgs);
            } else {
                super.popMessage(R.string.permission_denied_storage_msg);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onStartWorker(BatchExportArgs args) {

        // When permission is still needed, nothing starts here. The export can only resume from
        // onRequestPermissionsResult with REQUEST_STORAGE_EXPORT_LIST.
        if (!PermissionsHelper.storagePermissionsNeeded(
                this, args.isSharing, PermissionsHelper.REQUEST_STORAGE_EXPORT_LIST)) {
            // Reset before starting, otherwise a flag left over from an earlier pause or dismissal
            // would cancel the new task at its first progress report.
            this.cancelTasks = false;
            TaskRunner taskRunner = new TaskRunner();
            // Task id 3 must match the id setDataResult routes to onPostExportItemsTask, and this
            // activity is passed as the task's listener.
            taskRunner.executeAsync(new BatchExportTask(this, args, 3));
        }
    }

    /**
     * Called when the activity is destroyed or killed.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Any task still running is cancelled at its next progress report, since updateProgress
        // also cancels when the activity is destroyed or finishing.
        this.cancelTasks = true;
        // hideProgressBar skips a destroyed activity, so a dialog still showing is closed here.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Even briefly leaving the screen cancels a running export, and it is not restarted on
        // resume.
        this.cancelTasks = true;
    }


    /**
     * After the export task has finished
     */
    private void onPostExportItemsTask(TaskResult result) {
        // Success needs completed above zero, a BatchExportResult and non-null file content. Only
        // a null result shows the failure message here; a non-null result that fails any other
        // check shows nothing, apart from any popMessageId that setDataResult has already shown.
        if (result != null) {
            if (result.completed > 0) {
                if (result.resultObject instanceof BatchExportResult) {
                    BatchExportResult exportResult = (BatchExportResult) result.resultObject;
                    if (exportResult.fileContent != null) {
                        if (exportResult.menuId == EXPORT_LIST_ID) {
                            // did save so pop a message for the user
                            popMessage(R.string.msg_list_saved);
                            return;
                        } else if (exportResult.menuId == SHARE_LIST_ID) {
                            // shared so invoke the intent
                            String shareTitle = getResources().getString(R.string.barcode_share_word_list)
                                    + getResources().getString(R.string.app_vanity);
                            // A positive return is a string resource describing a share error;
                            // zero or less means the share intent was started.
                            int errorResId = FileContentHelper.shareFileWithOtherApps(this, exportResult.fileContent, shareTitle);
                            if (errorResId > 0) {
                                popMessage(errorResId);
                            }
                            return;
                        }
                    }
                }
            }
        }
        if (result == null) {
            popMessage(R.string.msg_unable_to_create_list);
        }
    }

    ////////////////////////////// TASK METHODS ///////////////////////////////////////////////////

    /**
     * Task has completed doing it's thing
     */
    @Override
    public void setDataResult(TaskResult result, int taskId) {
        // The task can report after the activity has closed, so all UI work is skipped once it is
        // destroyed or finishing.
        if (!isDestroyed() && !isFinishing()) {
            if (result != null && result.popMessageId > 0) {
                popMessage(result.popMessageId);
            }
            // Only results tagged with the export task id are routed on; other task ids get at
            // most the popMessageId message.
            if (taskId == 3) {
                onPostExportItemsTask(result); // Get item(s) to export
            }
        }
    }

    @Override
    public void showProgressBar() {
        if (!isDestroyed() && !isFinishing() && mProgressDialog != null) {
            // Resets the text left by the previous run's "Exporting" messages before showing the
            // dialogue again.
            mProgressDialog.setMessage("Working..");
            mProgressDialog.show();
        }
    }

    @Override
    public void hideProgressBar() {
        if (!isDestroyed() && !isFinishing() && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void updateProgress(CancelationCallback callback, int taskId, int value, int maxValue) {
        if (!isDestroyed() && !isFinishing()) {
            if (cancelTasks) {
                callback.cancel();
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.setMax(maxValue);
                    mProgressDialog.setProgress(value);
                    mProgressDialog.setMessage("Exporting " + value + " of " + maxValue);
                }
            }
        } else {
            callback.cancel();
        }
    }

    @Override
    public Context getContext() {
        // The task is given this activity as its context.
        return this;
    }
}
