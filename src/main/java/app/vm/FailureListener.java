/*
 * Callback run when loading the native library fails.
 */
package app.vm;

public interface FailureListener{
    void onNativeFailure();
}
