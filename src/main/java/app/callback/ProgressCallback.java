/*
 * Receives progress as a whole-number percentage through one callback method.
 */
package app.callback;

public interface ProgressCallback {

    void onProgress(int progressPercentage);

}
