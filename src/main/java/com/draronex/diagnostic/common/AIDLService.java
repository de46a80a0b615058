package com.draronex.diagnostic.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the services that clients bind to over IServiceInterface. It owns the client sessions
 * and the per-client notification queues and handlers; a subclass builds its ServiceImplBase from
 * them in onCreate and stores it in impl, which onBind hands out.
 */
public abstract class AIDLService extends Service {
    public final ClientSessionRegistry clientSessionRegistry = new ClientSessionRegistry();
    public final ServiceClientFactory serviceClientFactory = new ServiceClientFactory();
    public final HandlerFactory handlerFactory = new HandlerFactory(clientSessionRegistry);
    /**
     * The binder handed to clients.
     */
    public ServiceImplBase impl;
    /**
     * Set by the services that are ready to serve once constructed.
     */
    public boolean enabled;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return impl;
    }

    /**
     * Unregisters every client still connected, which stops its handler and clears its queue.
     */
    @Override
    public void onDestroy() {
        ServiceImplBase current = impl;
        if (current != null) {
            for (Object id : clientSessionRegistry.clients.keySet().toArray()) {
                current.unregister((Long) id);
            }
        }
        impl = null;
        super.onDestroy();
    }
}
