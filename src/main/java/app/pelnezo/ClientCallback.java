/*
 * Callbacks a DummyServiceClient sends out: invoke results, connection and disconnection.
 */
package app.pelnezo;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public interface ClientCallback {
    void onResult(DummyServiceClient sender, ServiceInvokeNotification notification);
    void onConnected(DummyServiceClient sender);
    void onDisconnected(DummyServiceClient sender);
}
