package app.pelnezo;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public interface ClientCallback {
    void onNotification(DummyServiceClient sender, ServiceInvokeNotification notification);
    void onConnected(DummyServiceClient sender);
    void onDisconnected(DummyServiceClient sender);
}
