/*
 * Runs args.query in the background, builds an export list from the cursor through ExportFactory,
 * and saves it to a file through FileHandler. The outcome is wrapped in a TaskResult. The task
 * hands itself to ExportFactory as the progress callback. Its updateProgress posts to the main
 * thread and returns false once cancel() has been called. Past the null-args check, caught
 * failures return a TaskResult with completed 0 and a message resource id. onPreExecute and
 * onTaskComplete drive the listener's progress bar and result delivery.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;
import uk.co.norlatix.barcodearchitect.dataexport.ExportFactory;
import uk.co.norlatix.barcodearchitect.dataexport.ExportListBase;
import uk.co.norlatix.barcodearchitect.fileIo.FileContent;
import uk.co.norlatix.barcodearchitect.fileIo.FileHandler;

public class BatchExportTask implements CustomCallable<TaskResult>, ProgressCallback, CancelationCallback {
    private final TaskListener<TaskResult> listener;
    private final BatchExportArgs args;
    private final int requestCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean continueTask = true;

    public BatchExportTask(TaskListener<TaskResult> listener, BatchExportArgs args, int requestCode) {
        this.listener = listener;
        this.args = args;
        this.requestCode = requestCode;
    }

    @Override
    public TaskResult call() throws Exception {
        // Do background task
        TaskResult result = null;

        // Missing args give a null result, and onTaskComplete then passes null to the listener.
        if (args == null)
            return result;

        // Reset at each start, so an earlier cancel() is undone.
        continueTask = true;
        try {
            DataBaseAccess db = new DataBaseAccess(listener.getContext());

            db.open();

            // The cursor is closed by try-with-resources before the finally block closes db.
            try (Cursor cursor = db.fetchAllData(args.query)) {
                // Hands this task to the export code as its ProgressCallback, where the return
                // value of updateProgress reports cancellation.
                ExportListBase export = ExportFactory.build(cursor, args.exportID, this);
                // The file name is the app name followed by the configured export postfix.
                String file_name = listener.getContext().getString(R.string.app_name) + Settings.getInstance().getExportPostfix();
                FileContent content = FileHandler.saveToFile(listener.getContext(), null, export, "Barcode list", file_name, args.isSharing, export.getFileTypeId());
                if (content.getSucceeded()) {
                    // On success, completed is 1, resultObject holds the file content and menuId,
                    // resultString holds the file path, and popMessageId is 0.
                    result = new TaskResult(1);
                    BatchExportResult exportResult = new BatchExportResult();
                    exportResult.menuId = args.menuId;
                    exportResult.fileContent = content;
                    result.resultObject = exportResult;
                    result.resultString = content.getFile().toString();
                    result.popMessageId = 0;
                } else {
                    // A save that reports failure keeps the message id chosen by FileHandler.
                    result = new TaskResult(0);
                    result.popMessageId = content.getPopMessageId();
                }
            } catch (Exception e) {
                // Errors while querying, building or saving are logged and reported as
                // msg_unable_to_export.
                Log.d("ERROR", e.getMessage());
                result = new TaskResult(0);
                result.popMessageId = R.string.msg_unable_to_export;
            } finally {
                // An exception thrown by close() here goes to the outer catch.
                db.close();
            }
        } catch (Exception ex) {
            // Reached when creating or opening the database fails, or when close() throws, and
            // reported as msg_unable_to_open_database.
            Log.e("Error", ex.getMessage());
            result = new TaskResult(0);
            result.popMessageId = R.string.msg_unable_to_open_database;
        }
        return result;
    }

    @Override
    public void onPreExecute() {
        listener.showProgressBar();
    }

    @Override
    public void onTaskComplete(TaskResult taskResult) {
        listener.setDataResult(taskResult, requestCode);
        listener.hideProgressBar();
    }

    @Override
    public boolean updateProgress(int counter, int total) {
        if (continueTask) {
            // Posts to the main thread only while not cancelled. The return value tells the export
            // code whether to continue.
            handler.post(() -> listener.updateProgress(this, requestCode, counter, total));
        }
        return continueTask;
    }

    @Override
    public void cancel() {
        continueTask = false;
    }
}
