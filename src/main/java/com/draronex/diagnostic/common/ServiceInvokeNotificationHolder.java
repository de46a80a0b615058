package com.draronex.diagnostic.common;

/**
 * All queue behavior is inherited from QueueBase. The constructor argument is not stored.
 */
public final class ServiceInvokeNotificationHolder extends QueueBase<ServiceInvokeNotification> {
    public ServiceInvokeNotificationHolder(long value) {}

    /**
     * Queues the notification for the session's NotificationHandler, which sends it to the client.
     */
    public final boolean send(ServiceInvokeNotification notification) {
        return offer(notification);
    }

    public final boolean sendNotification(ServiceInvokeNotification notification) {
        return offer(notification);
    }
}
