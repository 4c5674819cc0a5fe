/*
 * Reports progress as a count out of a total, answering with a boolean.
 */
package uk.co.norlatix.barcodearchitect;

public interface ProgressCallback {
    boolean updateProgress(int progress, int total);
}
