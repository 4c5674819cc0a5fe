/*
 * Shared task outcome: a count or success flag, an optional object, a string and a message id.
 */
package uk.co.norlatix.barcodearchitect.tasks;

public class TaskResult {
    public final int completed;
    public Object resultObject = null;
    public String resultString;
    public int popMessageId = 0;

    public TaskResult(int completed) {
        this.completed = completed;
    }
}
