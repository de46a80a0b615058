/*
 * Turns a JSON string into the notification type service clients receive.
 */
package service.client;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public interface ResultConverter<TData extends ServiceInvokeNotification> {
    TData convertFromJSON(String json);
}
