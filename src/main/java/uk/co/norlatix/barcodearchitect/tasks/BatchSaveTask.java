/*
 * Imports barcode data in the background by building a BatchSaveHelper from the args and running
 * importData with this task as the progress callback. The TaskResult holds the saved count in
 * completed. popMessageId is 0 on success or the helper's error id, and resultString holds the
 * helper's remaining lines. Progress is posted to the main thread, and cancel() makes
 * updateProgress return false so the helper can stop.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import uk.co.norlatix.barcodearchitect.BatchSaveHelper;
import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.R;

public class BatchSaveTask implements CustomCallable<TaskResult>, ProgressCallback, CancelationCallback {
    private final TaskListener<TaskResult> listener;
    private final BatchSaveArgs args;
    private final int requestCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean continueTask = true;

    public BatchSaveTask(TaskListener<TaskResult> listener, BatchSaveArgs args, int requestCode) {
        this.listener = listener;
        this.args = args;
        this.requestCode = requestCode;
    }

    @Override
    public TaskResult call() throws Exception {
        // Null args give a null result, which reaches the listener as null.
        if (args == null)
            return null;

        // Reset at each start, so an earlier cancel() is undone.
        continueTask = true;
        try {
            // If building the helper throws, the outer catch logs it and call() returns null.
            BatchSaveHelper batchSaveHelper = new BatchSaveHelper(listener.getContext(),
                    args.raw_data,
                    args.barcode_type,
                    args.csv_text,
                    args.csv_format,
                    args.cal_digit);

            try {
                boolean succeeded = batchSaveHelper.importData(this);
                // Read even when importData returned false: a helper that saved 7 rows before
                // failing gives completed 7 plus its error id.
                int savedCount = batchSaveHelper.getSavedCount();
                TaskResult result = new TaskResult(savedCount);
                result.popMessageId = succeeded ? 0 : batchSaveHelper.getErrorMessageId();
                // The helper's remaining lines are passed back to the listener.
                result.resultString = batchSaveHelper.getRemainingLines();
                return result;
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
                // An exception during import drops the saved count: completed is 0 with
                // error_saving_data.
                TaskResult result = new TaskResult(0);
                result.popMessageId = R.string.error_saving_data;
                return result;
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
        return null;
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
            // Posts only while not cancelled, and the return value tells the helper whether to go
            // on.
            handler.post(() -> listener.updateProgress(this, requestCode, counter, total));
        }
        return continueTask;
    }

    @Override
    public void cancel() {
        continueTask = false;
    }
}
