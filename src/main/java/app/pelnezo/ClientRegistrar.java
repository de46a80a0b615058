package app.pelnezo;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientRegistrar {

    public ServiceClientBase client;
    public ClientHost listener;
    public NotificationForwarder forwarder;
    public DummyServiceBase service;
    public AtomicBoolean started;

    public ClientRegistrar(ServiceClientBase client, ClientHost listener, DummyServiceBase service) {
        this.client = client;
        this.listener = listener;
        this.started = new AtomicBoolean(false);
        this.forwarder = new NotificationForwarder(client);
        this.service = service;
    }

    public boolean start() {
        if (started.get())
            return true;

        boolean ok = false;
        try {
            ok = service.register(0, null, forwarder);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (ok) {
            started.set(true);
            if (listener != null) {
                // mark the hosting client as connected and tell its callback
                DummyServiceClient host = (DummyServiceClient) listener;
                host.registered.set(true);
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
