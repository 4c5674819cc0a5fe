/*
 * Runs one task off the main thread and posts its result back through a Handler on the main
 * looper; a failure is logged and reported as a null result.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one CustomCallable: onPreExecute on the calling thread, call() on a background thread, and
 * onTaskComplete on the main looper, with null when call() throws.
 */
public class TaskRunner<R> {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void executeAsync(CustomCallable<R> task) {
        task.onPreExecute();
        executor.execute(() -> {
            R result = null;
            try {
                result = task.call();
            } catch (Exception e) {
                Log.e("Error", "Task failed", e);
            }
            final R taskResult = result;
            handler.post(() -> task.onTaskComplete(taskResult));
        });
        // shutdown lets the queued task finish and the thread end. A later executeAsync on the
        // same runner is rejected, so each task needs a new TaskRunner.
        executor.shutdown();
    }
}
