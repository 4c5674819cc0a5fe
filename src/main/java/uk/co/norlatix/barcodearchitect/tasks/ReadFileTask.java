/*
 * Reads text from a content URI in the background with CSVReader, passing this task as the
 * progress callback. Returns the text and a count in a TaskResult. Progress is posted to the main
 * thread, and cancel() makes updateProgress return false.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import uk.co.norlatix.barcodearchitect.CSVReader;
import uk.co.norlatix.barcodearchitect.MutableInteger;
import uk.co.norlatix.barcodearchitect.ProgressCallback;

public class ReadFileTask implements CustomCallable<TaskResult>, ProgressCallback, CancelationCallback {
    private final TaskListener<TaskResult> listener;
    private final Uri fileURI;
    private final int requestCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean continueTask = true;

    public ReadFileTask(TaskListener<TaskResult> listener, Uri fileURI, int requestCode) {
        this.listener = listener;
        this.fileURI = fileURI;
        this.requestCode = requestCode;
    }

    @Override
    public TaskResult call() throws Exception {
        // A null URI gives a null result, not an empty TaskResult.
        if (fileURI == null)
            return null;

        try {
            // Reset at each start, so an earlier cancel() is undone.
            continueTask = true;
            CSVReader reader = new CSVReader();
            // Handed to readText and read afterwards as the completed value.
            MutableInteger count = new MutableInteger(0);
            StringBuilder str = reader.readText(listener.getContext().getContentResolver(), fileURI, count, this);
            TaskResult result = new TaskResult(count.getInteger());
            // A null StringBuilder leaves resultString null.
            result.resultString = (str == null) ? null : str.toString();
            return result;
        } catch (Exception e) {
            // Any exception is logged and gives a null result.
            Log.e("Error", e.getMessage());
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        listener.showProgressBar();
    }

    @Override
    public void onTaskComplete(TaskResult result) {
        listener.setDataResult(result, requestCode);
        listener.hideProgressBar();
    }

    @Override
    public boolean updateProgress(int counter, int total) {
        if (continueTask) {
            // Posts only while not cancelled, and the return value tells the reader whether to go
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
