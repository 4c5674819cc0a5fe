/*
 * Lets the user build CSV barcode text by typing it, receiving shared text, scanning, or reading a
 * picked file, and then saves it in the background. Scan results arrive in onCloseScan, which
 * appends one formatted row. A picked URI starts ReadFileTask, and the save menu snapshots the
 * form into BatchSaveArgs for BatchSaveTask. The activity passes itself and a task type (1 for
 * read, 2 for save) to each task, and updateProgress and setDataResult branch on that type.
 * cancelTasks is shared state: it is cleared when a task starts and set on pause, destroy or
 * dialog dismissal.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import uk.co.norlatix.barcodearchitect.CSVRowFormat;
import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.contract.FileContentArgs;
import uk.co.norlatix.barcodearchitect.contract.GetContentContract;
import uk.co.norlatix.barcodearchitect.contract.ScannerContractResult;
import uk.co.norlatix.barcodearchitect.dialogue.BatchHelpDialogFragment;
import uk.co.norlatix.barcodearchitect.tasks.BatchSaveArgs;
import uk.co.norlatix.barcodearchitect.tasks.BatchSaveTask;
import uk.co.norlatix.barcodearchitect.tasks.CancelationCallback;
import uk.co.norlatix.barcodearchitect.tasks.ReadFileTask;
import uk.co.norlatix.barcodearchitect.tasks.TaskListener;
import uk.co.norlatix.barcodearchitect.tasks.TaskResult;
import uk.co.norlatix.barcodearchitect.tasks.TaskRunner;

/**
 * CSV Batch entry form.
 * <p></p>
 * Allows users to input barcodes in CSV format and optionally persist them
 */
public class BarcodeBatchActivity extends BarcodeScanableActivity implements DialogInterface.OnDismissListener, TaskListener<TaskResult> {
    /**
     * Action code passed to confirmDialog and matched in doConfirmDialogClick, so the two must stay
     * equal.
     */
    private static final int CONFIRM_CLOSE = 1;
    /**
     * Shared preferences file read by populateFields and written in onStop, so form choices
     * persist between sessions.
     */
    private static final String PREFS_NAME = "BatchSettings";
    private EditText mCSVEdit;

    private Spinner mBarcodeType;
    private Spinner mCSVFormat;
    private CheckBox mCalcChkDigitCheck;
    private ProgressDialog mProgressDialog;
    /**
     * Checked by updateProgress: while true, the next progress callback cancels the running task.
     */
    private boolean cancelTasks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_batch);
        setTitle(R.string.csv_batch_title);

        mCSVEdit = this.findViewById(R.id.csv_edit);
        mBarcodeType = this.findViewById(R.id.barcode_type_cbo);
        mCSVFormat = this.findViewById(R.id.import_format_cbo);
        mCalcChkDigitCheck = this.findViewById(R.id.calculate_check_digit_chk);

        ImageButton scanBtn = findViewById(R.id.scan_btn);

        // Defaults only; saved instance state or stored preferences below may overwrite them.
        mCalcChkDigitCheck.setChecked(false);

        mBarcodeType.setSelection(6);

        mCSVFormat.setSelection(0);

        // A single dialog is reused by both tasks; it is shown by showProgressBar and closed by
        // hideProgressBar or onDestroy.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_working);
        mProgressDialog.setMessage("");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Every dismissal reaches onDismiss, including the one at the end of a task, so
        // cancelTasks becomes true until the next task resets it.
        mProgressDialog.setOnDismissListener(this);

        ///////////////////////////////////////////////////////////////////
        // Only show the scan btn if a SCAN intent service is available
        if (hasScannerPackage()) {
            scanBtn.setVisibility(View.VISIBLE);
        }

        // If we have data in the parameters then we need to restore that now else try and get
        // current settings
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; the casts rely on all four
            // being present, which that method guarantees.
            setTextViewText(mCSVEdit, (String)savedInstanceState.getSerializable("mCSVEdit"));
            mBarcodeType.setSelection((Integer)savedInstanceState.getSerializable("mBarcodeType"));
            mCSVFormat.setSelection((Integer)savedInstanceState.getSerializable("mCSVFormat"));
            mCalcChkDigitCheck.setChecked((Boolean)savedInstanceState.getSerializable("mCalcChkDigitCheck"));
        } else {
            // Stored preferences are applied first, then any shared text fills the editor, but
            // only when it is non-empty.
            populateFields();

            // Check to see if we have shared parameters
            String shareStr = getShareString();

            if (shareStr != null && shareStr.length() > 0) {
                setTextViewText(mCSVEdit, shareStr);
            }
        }


        scanBtn.setOnClickListener(v -> openScannerIntent());

        // Used to retrieve a source file and read its contents
        contentLauncher = registerForActivityResult(new GetContentContract(), uri -> {
            if(uri != null) {
                onReadFileTask(uri);
            }
        });
    }

    /**
     * Called only from onCloseScan after an empty editor or an appended line break. It turns the
     * check-digit option on for every type position except 1, 5 and 6, and never turns it off.
     * Example: position 0 becomes checked, while position 6 is left as the user set it.
     */
    private void UpdateSettings() {
        int formatType = mBarcodeType.getSelectedItemPosition();

        mBarcodeType.setSelection(formatType);

        if (formatType != 1 && formatType != 5 && formatType != 6) {
            mCalcChkDigitCheck.setChecked(true);
        }
    }

    /**
     * Exit the Edit form
     */
    @Override
    public void onBackPressed() {
        // An empty editor closes at once; otherwise the user must confirm, and
        // doConfirmDialogClick finishes the activity.
        if (mCSVEdit.getText() == null || mCSVEdit.getText().length() <= 0) {
            super.onBackPressed();
            return;
        }

        confirmDialog(getString(R.string.confrim_unsaved_close_title), getString(R.string.confrim_unsaved_close), ThemeHelper.getThemeIcon(this, R.attr.ic_warning), 0, CONFIRM_CLOSE);
    }

    @Override
    public void doConfirmDialogClick(int barcodeId, int action, boolean confirmation) {
        // barcodeId is ignored here; the close confirmation passes 0.
        if (CONFIRM_CLOSE == action && confirmation) {
            this.finish();
        }
    }


    /**
     * Setup the menu list with the current list of tasks for the activity
     *
     * @param menu The menu to populate
     * @return True if successfully populated the menu list
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // These item ids are the cases handled in onOptionsItemSelected and must be kept in step.
        setMenuItem(menu.add(Menu.NONE, BATCH_SAVE_ID, Menu.NONE, R.string.menu_save), ThemeHelper.getThemeIcon(this, R.attr.ic_save), true);
        setMenuItem(menu.add(Menu.NONE, CLOUD_ID, Menu.NONE, R.string.menu_open), ThemeHelper.getThemeIcon(this, R.attr.ic_folder), true);
        setMenuItem(menu.add(Menu.NONE, BAR_INFO_ID, Menu.NONE, R.string.menu_batch_help), ThemeHelper.getThemeIcon(this, R.attr.ic_help), false);
        setMenuItem(menu.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.menu_settings), ThemeHelper.getThemeIcon(this, R.attr.ic_settings), false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case CLOUD_ID:
            showContentPicker();
            return true;
            case BATCH_SAVE_ID:
                onSaveDataTask();
                return true;
            case BAR_INFO_ID:
                showBatchHelpBox();
                return true;
            case SETTINGS_ID:
                showSettingsScreen();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showBatchHelpBox() {
        BatchHelpDialogFragment dialog = BatchHelpDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private ActivityResultLauncher<FileContentArgs> contentLauncher;

    private void showContentPicker() {
        try {
            FileContentArgs args = new FileContentArgs();
            contentLauncher.launch(args);
        } catch (ActivityNotFoundException ex) {
            // No file browser found on device
            popMessage(R.string.no_storage_app_found);
        }
    }

    @Override
    void onCloseScan(ScannerContractResult result) {
        // A null result means the scan produced nothing, so the editor is untouched.
        if(result == null) {
            return;
        }

        // Falls back to "\n" if the system reports no line separator.
        String separator = System.getProperty("line.separator");
        if(separator == null) {	separator = "\n"; }

        boolean updateSettings = false;
        String csv_str = mCSVEdit.getText().toString();
        int format_type = mCSVFormat.getSelectedItemPosition();
        String format_text = mCSVFormat.getSelectedItem().toString();

        CSVRowFormat csv_format = new CSVRowFormat(format_type, format_text, csv_str);

        // For an empty editor, formats with one barcode per line and a header row start with the
        // header. For non-empty text in those formats, a line break is appended so the new row
        // starts on its own line.
        if(csv_str.length() == 0) {
            if(!csv_format.getMultiBarcodesPerLine() && csv_format.getHasHeaderRow()) {
                csv_str = csv_format.getHeaderRow();
            }
            updateSettings = true;
        } else if(!csv_format.getMultiBarcodesPerLine() && !csv_str.endsWith(separator)) {
            csv_str = csv_str + System.getProperty("line.separator");
            updateSettings = true;
        }

        // Picks the field delimiter from the existing text, with ',' passed as the default. That
        // delimiter is used both inside the new row and to join rows on one line.
        char possible_separator = HelperMethods.findSeparator(csv_str,',');
        String data_str = csv_format.getCSVDataRow(result.contents, result.formatName, "", "", possible_separator);

        // In multi-barcode-per-line formats the new entry is joined with the delimiter unless the
        // text is empty or already ends with the delimiter or a line break. Example: "A,B" plus
        // scan C gives "A,B,C", while "A,B," gives "A,B,C" without a doubled comma.
        if(csv_format.getMultiBarcodesPerLine() && !csv_str.endsWith(String.valueOf(possible_separator)) && !csv_str.endsWith(separator) && csv_str.length() > 0) {
            data_str = possible_separator + data_str;
        }

        setTextViewText(mCSVEdit, csv_str + data_str);

        if(updateSettings)  {
            UpdateSettings();
        }
    }

    /**
     * Restore the saved batch settings
     *
     */
    private void populateFields() {
        // The try block keeps a stored value of the wrong type from crashing startup. It is
        // logged, and the fields not yet set keep their defaults.
        SharedPreferences save_settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        try {
            mBarcodeType.setSelection( save_settings.getInt("mBarcodeType", mBarcodeType.getSelectedItemPosition()) );
            mCSVFormat.setSelection( save_settings.getInt("mCSVFormat", mCSVFormat.getSelectedItemPosition()) );
            mCalcChkDigitCheck.setChecked( save_settings.getBoolean("mCalcChkDigitCheck", mCalcChkDigitCheck.isChecked()) );
        } catch (Exception ex) {
            Log.d("populateFields", "error: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTasks = true;
        // hideProgressBar skips a destroyed activity, so a dialog still showing is closed here.
        if(mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelTasks = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // apply() writes asynchronously; the finally block commits whatever puts succeeded.
        SharedPreferences save_settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = save_settings.edit();

        try {
            editor.putInt("mBarcodeType", mBarcodeType.getSelectedItemPosition());
            editor.putInt("mCSVFormat", mCSVFormat.getSelectedItemPosition());
            editor.putBoolean("mCalcChkDigitCheck", mCalcChkDigitCheck.isChecked());
        } finally {
            editor.apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("BarcodeBatchActivity", "onSaveInstanceState");

        // Keys here are read back in onCreate and must stay in step.
        outState.putSerializable("mCSVEdit", mCSVEdit.getText().toString());
        outState.putSerializable("mBarcodeType", mBarcodeType.getSelectedItemPosition());
        outState.putSerializable("mCSVFormat", mCSVFormat.getSelectedItemPosition());
        outState.putSerializable("mCalcChkDigitCheck", mCalcChkDigitCheck.isChecked());
    }

    /**
     * Start the Read File background task
     *
     * @param uri File path URI
     */
    private void onReadFileTask(Uri uri) {
        if(uri == null) {
            return;
        }

        // Clears any stale flag from an earlier pause or dismissal so the new task is not
        // cancelled at its first progress call.
        cancelTasks = false;
        TaskRunner runner = new TaskRunner();
        ReadFileTask task = new ReadFileTask(this, uri, 1);
        runner.executeAsync(task);
    }

    /**
     * Save the current data as a series of barcodes in the DB
     *
     */
    private void onSaveDataTask() {
        cancelTasks = false;
        // The form is copied at this moment, so the task works on these values rather than the
        // live views.
        BatchSaveArgs args = new BatchSaveArgs();
        args.raw_data = mCSVEdit.getText().toString();
        args.barcode_type = mBarcodeType.getSelectedItemPosition();
        args.csv_text = mCSVFormat.getSelectedItem().toString();
        args.csv_format = mCSVFormat.getSelectedItemPosition();
        args.cal_digit = mCalcChkDigitCheck.isChecked();

        TaskRunner runner = new TaskRunner();
        BatchSaveTask task = new BatchSaveTask(this, args, 2);
        runner.executeAsync(task);
    }

    /**
        ALL PROGRESS DIALOG EVENTS
     */


    /**
     * Cancel any running tasks when the dialog is dismissed
     * @param arg0 unused DialogInterface variable
     */
    @Override
    public void onDismiss(DialogInterface arg0) {
        // Runs on any dismissal, whether by the user or by hideProgressBar.
        cancelTasks = true;
    }

    @Override
    public void showProgressBar() {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // dropped.
        if(!isDestroyed() && !isFinishing()) {
            if(mProgressDialog == null)
                return;

            mProgressDialog.setMessage("Working..");
            mProgressDialog.show();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void hideProgressBar() {
        if(!isDestroyed() && !isFinishing()) {
            if(mProgressDialog == null) {
                return;
            }

            mProgressDialog.dismiss();
        }
    }

    @Override
    public void updateProgress(CancelationCallback callback, int task_type, int pos, int record_count) {
        // Progress callbacks are where tasks are stopped: a gone activity or a set flag cancels
        // through the callback before any UI is touched.
        if(isDestroyed() || isFinishing()) {
            // cancel any tasks
            callback.cancel();
            return;
        }

        if(cancelTasks) {
            callback.cancel();
            return;
        }

        if(mProgressDialog == null)
            return;

        // Saving reports "line pos of record_count"; reading (type 1) reports only the line
        // reached.
        String message = "Saving line " + pos + " of " + record_count;
        if(task_type == 1) {
            message = "Reading line " + pos;
        }

        mProgressDialog.setMax(record_count);
        mProgressDialog.setProgress(pos);
        mProgressDialog.setMessage(message);
    }

    @Override
    public void setDataResult(TaskResult result, int task_type) {
        if(isDestroyed() || isFinishing()) {
            return;
        }

        // A null result is ignored, and late results after the activity ends are dropped by the
        // check above.
        if(result == null) {
            return;
        }

        // Any message the task supplies is shown first, for either task type.
        if(result.popMessageId > 0) {
            popMessage(result.popMessageId);
        }

        // For reads, a null string and an empty string get separate messages; only non-empty text
        // replaces the editor.
        if(task_type == 1) {
            // Data is in the string value
            if(result.resultString == null) {
                popMessage(R.string.csv_file_blank);
            } else if(result.resultString.length() == 0) {
                popMessage(R.string.csv_file_empty);
            } else {
                setTextViewText(mCSVEdit, result.resultString);
            }
        } else if(task_type == 2) {
            // For saves, zero completed leaves the text in place. Otherwise the editor is cleared:
            // a positive count shows how many were saved, and a negative value shows the not-saved
            // message. Any text the task returns is then put back into the editor.
            if(result.completed == 0) {
                popMessage(R.string.csv_no_data);
            } else {
                mCSVEdit.setText("");
                if(result.completed > 0) {
                    popMessage("Saved " + result.completed + " barcode(s)", Toast.LENGTH_LONG);
                } else {
                    popMessage(R.string.csv_no_barcodes_saved);
                }

                if(result.resultString != null && result.resultString.length() > 0) {
                    mCSVEdit.setText(result.resultString);
                }
            }
        }
    }
}
