/*
 * A Callable with hooks run before call() and with its result.
 */
package uk.co.norlatix.barcodearchitect.tasks;

import java.util.concurrent.Callable;

public interface CustomCallable<R> extends Callable<R> {
    void onPreExecute();

    void onTaskComplete(R result);
}
