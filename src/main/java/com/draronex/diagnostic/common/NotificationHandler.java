/*
 * Drains one client session's notification queue on a worker message loop: the constructor starts
 * the worker and posts the first message, and each message forwards at most one polled
 * notification, then posts the next. Delivery goes directly to an in-process ServiceNotifier, or
 * otherwise as JSON through IClientInterface.
 */
package com.draronex.diagnostic.common;

import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import app.archive.BlobCodec;
import app.pelnezo.ServiceNotifier;

public final class NotificationHandler extends WorkerMachine implements CacheEntry
{
    public ClientSessionBase<?> session;
    
    // Forwards queued notifications to the client, polling again while the queue is empty.
    @Override
    public final void processMessage(final Message message) {
        if (!this.isStarted()) {
            return;
        }
        final ServiceInvokeNotification notification = this.session.sender.poll();
        if (notification == null) {
            try {
                // An empty queue is re-checked after 10 ms instead of at once.
                this.getHandler().sendEmptyMessageDelayed(1987, 10);
            }
            catch (Exception ex) {}
        }
        else if (this.session.client instanceof ServiceNotifier) {
            // an in-process client (the dummy DAVM's) takes the notification itself, as
            // DiagUpdateNotifier hands it on
            ((ServiceNotifier) this.session.client).onInvoke(notification, notification.getClass().getSimpleName());
            notification.recycle();
            try {
                this.getHandler().sendEmptyMessage(1987);
            }
            catch (Exception ex) {}
        }
        else {
            try {
                String json = notification.toJson();
                // Large payloads are sent compressed and Base64-encoded.
                if (json.length() > 4096) {
                    // The 4096 limit counts characters, not bytes; Base64 flag 1 is NO_PADDING,
                    // and the prefix tells the receiver the text must be decoded.
                    json = "B64-ZIP:" + Base64.encodeToString(BlobCodec.compress(json), 1);
                }
                ((IClientInterface) this.session.client).serviceNotify(json);
                notification.recycle();
            }
            catch (RemoteException ex) {
                // On a RemoteException the polled notification is neither recycled nor resent; the
                // loop still moves on to the next one.
                ex.printStackTrace();
            }
            try {
                this.getHandler().sendEmptyMessage(1987);
            }
            catch (Exception ex) {}
        }
    }
    
    public NotificationHandler(final ClientSessionBase<?> session) {
        // The session is stored before the first message is posted, since processMessage reads it.
        this.session = session;
        this.startAndReport();
        try {
            this.getHandler().sendEmptyMessage(1987);
        }
        catch (Exception ex) {}
    }
}
