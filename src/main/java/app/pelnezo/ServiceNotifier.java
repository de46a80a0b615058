/*
 * Single callback through which the service pushes invoke notifications.
 */
package app.pelnezo;

public interface ServiceNotifier {
    void onInvoke(Object sender, String invokeData);
}
