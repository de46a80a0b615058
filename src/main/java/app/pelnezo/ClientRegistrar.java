/*
 * Registers a client's NotificationForwarder with a DummyServiceBase at most once and reports
 * success back to the hosting client. connect() calls the service's register with tag 0. On
 * success it sets registered and the host's connected flag, then calls the host listener's
 * onConnected. DummyServiceClient.sendMessage checks both flags before it invokes the service.
 */
package app.pelnezo;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientRegistrar {

    public ServiceClientBase host;
    public ClientHost callback;
    public NotificationForwarder forwarder;
    public DummyServiceBase remote;
    public AtomicBoolean registered;

    public ClientRegistrar(ServiceClientBase client, ClientHost listener, DummyServiceBase remote) {
        this.host = client;
        this.callback = listener;
        this.registered = new AtomicBoolean(false);
        this.forwarder = new NotificationForwarder(client);
        this.remote = remote;
    }

    /**
     * Idempotent: once registered, this returns true without calling register again.
     */
    public boolean connect() {
        if (registered.get())
            return true;

        boolean ok = false;
        try {
            // Any exception from register counts as a failed connect, which leaves registered
            // false.
            ok = remote.register(0, null, forwarder);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (ok) {
            registered.set(true);
            if (callback != null) {
                // mark the hosting client as connected and tell its callback
                DummyServiceClient host = (DummyServiceClient) callback;
                host.connected.set(true);
                ClientCallback callback = host.listener;
                if (callback != null) {
                    try {
                        callback.onConnected(host);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ok;
    }
}
