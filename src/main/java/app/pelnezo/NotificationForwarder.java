/*
 * Passes each notification from the service on to its client's onInvoke, dropping it when client
 * is null.
 */
package app.pelnezo;

public final class NotificationForwarder implements ServiceNotifier {

    public ServiceClientBase client;

    public NotificationForwarder(ServiceClientBase client) {
        this.client = client;
    }

    @Override
    public void onInvoke(Object sender, String invokeData) {
        if (client == null)
            return;

        // The client is cast to DummyServiceClient; a cast or callback failure is printed, not
        // thrown.
        try {
            ((DummyServiceClient) client).onInvoke(sender, invokeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
