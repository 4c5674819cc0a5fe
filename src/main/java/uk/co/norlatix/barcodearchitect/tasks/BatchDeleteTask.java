/*
 * Deletes database rows by id in the background and counts the rows that deleteData reports as
 * removed. call() does the work and reports progress through updateProgress, which posts to the
 * main thread. cancel() clears a volatile flag, and the loop reads that flag at its next progress
 * check. The listener's progress bar and result calls come from onPreExecute and onTaskComplete.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;

public class BatchDeleteTask implements CustomCallable<Integer>, ProgressCallback, CancelationCallback {
    private final TaskListener<Integer> listener;
    private final List<Integer> rowIds;
    private final int requestCode;
    /**
     * Bound to the main looper, so listener.updateProgress runs on the UI thread although call()
     * does not.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel() may run on a different thread than call().
     */
    private volatile boolean continueTask = true;

    public BatchDeleteTask(TaskListener<Integer> listener, List<Integer> rowIds, int requestCode) {
        this.listener = listener;
        this.rowIds = rowIds;
        this.requestCode = requestCode;
    }

    @Override
    public Integer call() throws Exception {
        // Do background task
        int deleteCount = 0;

        // A null or empty list returns 0 without opening the database or reporting progress.
        if (rowIds == null || rowIds.isEmpty())
            return deleteCount;

        // Cleared at each start, so a cancel() made before call() has no effect.
        continueTask = true;
        int counter = 0;
        updateProgress(counter, rowIds.size());
        try {
            DataBaseAccess db = new DataBaseAccess(listener.getContext());

            db.open();

            try {
                for (Integer rowId : rowIds) {
                    // Null ids are skipped and not counted, so counter can end below
                    // rowIds.size().
                    if (rowId == null)
                        continue;
                    if (db.deleteData(rowId))
                        ++deleteCount;
                    // counter counts attempts and deleteCount counts successes: 25 ids with 2
                    // failed deletes give counter 25 and deleteCount 23.
                    ++counter;
                    // Report progress every 10 rows; stop if cancelled
                    if (counter % 10 == 0) {
                        // After cancel() this returns false and posts nothing. The loop stops, and
                        // rows already deleted stay deleted.
                        if (!updateProgress(counter, rowIds.size())) {
                            break;
                        }
                    }
                }
                // Reports the final count, so 25 ids report at 10, 20 and 25. After a cancel this
                // posts nothing.
                updateProgress(counter, rowIds.size());
            } finally {
                db.close();
            }
            return deleteCount;
        } catch (Exception ex) {
            // Any failure while opening, deleting or closing yields 0, even if some rows were
            // already deleted.
            Log.e("Error", ex.getMessage());
        }
        return 0;
    }

    @Override
    public void onPreExecute() {
        listener.showProgressBar();
    }

    @Override
    public void onTaskComplete(Integer deleteCount) {
        listener.setDataResult(deleteCount, requestCode);
        listener.hideProgressBar();
    }

    @Override
    public boolean updateProgress(int counter, int total) {
        if (continueTask) {
            // The lambda captures counter and total by value. It passes this task as the
            // CancelationCallback so the listener can stop it.
            handler.post(() -> listener.updateProgress(this, requestCode, counter, total));
        }
        return continueTask;
    }

    @Override
    public void cancel() {
        continueTask = false;
    }
}
