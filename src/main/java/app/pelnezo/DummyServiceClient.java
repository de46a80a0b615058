package app.pelnezo;

import android.content.Context;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

import java.util.concurrent.atomic.AtomicBoolean;

public class DummyServiceClient extends ServiceClientBase implements ClientHost {

    public ClientCallback listener;
    public ClientRegistrar registrar;
    public AtomicBoolean registered;

    public DummyServiceClient(Context context, ClientCallback listener, DummyServiceBase service) {
        this.tag = "DAVMDummyServiceClient";
        this.listener = listener;
        this.registrar = new ClientRegistrar(this, this, service);
        this.registered = new AtomicBoolean(false);
        this.registrar.start();
    }

    @Override
    public void onInvoke(Object sender, String invokeData) {
        if (listener != null) {
            try {
                listener.onNotification(this, (ServiceInvokeNotification) sender);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean invokeRemote(String code, Object param) {
        if (!registered.get())
            return false;

        boolean result = false;
        if (registrar.started.get()) {
            try {
                DummyServiceBase service = registrar.service;
                if (service != null)
                    result = service.invoke(0, code, param, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
