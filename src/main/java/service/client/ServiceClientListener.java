/*
 * Receives a client's connect, disconnect and result events, each together with the client that
 * raised it.
 */
package service.client;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public interface ServiceClientListener {
    void onServiceConnected(ServiceClientBase<?, ?> client);

    void onServiceDisconnected(ServiceClientBase<?, ?> client);

    void onServiceResult(ServiceClientBase<?, ?> client, ServiceInvokeNotification data);
}
