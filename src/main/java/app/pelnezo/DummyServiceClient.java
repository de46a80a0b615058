/*
 * Client side of the in-process service. On construction it registers itself through a
 * ClientRegistrar, which marks it connected. It sends messages to the service with sendMessage and
 * relays incoming notifications to its ClientCallback.
 */
package app.pelnezo;

import android.content.Context;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

import java.util.concurrent.atomic.AtomicBoolean;

public class DummyServiceClient extends ServiceClientBase implements ClientHost {

    public ClientCallback listener;
    public ClientRegistrar connector;
    public AtomicBoolean connected;

    public DummyServiceClient(Context context, ClientCallback listener, DummyServiceBase service) {
        this.name = "DAVMDummyServiceClient";
        this.listener = listener;
        this.connector = new ClientRegistrar(this, this, service);
        // Must exist before connect(), which sets it to true on success; listener is assigned
        // first for the same reason, so onConnected reaches it.
        this.connected = new AtomicBoolean(false);
        this.connector.connect();
    }

    @Override
    public void onInvoke(Object sender, String invokeData) {
        if (listener != null) {
            try {
                // The sender is cast to ServiceInvokeNotification; a wrong type or a listener
                // failure is printed and dropped.
                listener.onResult(this, (ServiceInvokeNotification) sender);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean sendMessage(String code, Object param) {
        // Both this connected flag and the registrar's registered flag must be set, otherwise the
        // result is false.
        if (!connected.get())
            return false;

        boolean result = false;
        if (connector.registered.get()) {
            try {
                // Uses tag 0 and an empty callback id, matching the tag 0 that ClientRegistrar
                // registers under.
                DummyServiceBase service = connector.remote;
                if (service != null)
                    result = service.invoke(0, code, param, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
