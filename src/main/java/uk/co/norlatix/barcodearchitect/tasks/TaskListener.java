/*
 * Tasks call showProgressBar first, then setDataResult and hideProgressBar; getContext is also
 * called from call().
 */
package uk.co.norlatix.barcodearchitect.tasks;

import android.content.Context;

public interface TaskListener<T> {
    void showProgressBar();

    void setDataResult(T result, int requestCode);

    void hideProgressBar();

    void updateProgress(CancelationCallback callback, int requestCode, int counter, int total);

    Context getContext();
}
