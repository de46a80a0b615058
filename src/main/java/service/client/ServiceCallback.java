/*
 * Identity and notify action sent at registration, plus the receiver of result notifications.
 */
package service.client;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public interface ServiceCallback<TData extends ServiceInvokeNotification> {
    long getId();

    String getNotifyAction();

    void serviceNotify(TData data);
}
