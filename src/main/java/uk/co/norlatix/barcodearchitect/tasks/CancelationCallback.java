/*
 * Handed to listener.updateProgress so the UI can stop a running task.
 */
package uk.co.norlatix.barcodearchitect.tasks;

public interface CancelationCallback {
    void cancel();
}
