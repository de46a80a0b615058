package com.draronex.diagnostic.common;

/**
 * All queue behavior is inherited from QueueBase. The constructor argument is not stored.
 */
public final class ServiceInvokeNotificationHolder extends QueueBase<ServiceInvokeNotification> {
    public ServiceInvokeNotificationHolder(long value) {}
}
