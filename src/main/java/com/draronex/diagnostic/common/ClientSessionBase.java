/*
 * Mutable state of one client session; NotificationHandler reads its client and polls its sender.
 */
package com.draronex.diagnostic.common;

public class ClientSessionBase<TClient>
{
    public Object data;
    public NotificationHandler handler;
    public long id;
    public TClient client;
    public ServiceInvokeNotificationHolder sender;
}
