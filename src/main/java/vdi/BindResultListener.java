/*
 * Callback that receives the BindResult of each bind attempt.
 */
package vdi;

public interface BindResultListener {
    void onResult(BindResult bindResult);
}
