/*
 * Reacts to the death of one client's remote process: when Binder calls binderDied, the recipient
 * detaches itself from that client's binder and passes its clientId to the listener so the client
 * can be unregistered.
 */
package com.draronex.diagnostic.common;

import android.os.IBinder;
import android.util.Log;

public final class ClientDeathRecipient implements IBinder.DeathRecipient
{
    public IClientInterface clientBinder;
    public ClientDeathListener listener;
    public Object tag;
    public long clientId;
    
    public ClientDeathRecipient(final long clientId, final IClientInterface clientBinder, final ClientDeathListener listener, final Object tag) {
        this.clientBinder = clientBinder;
        this.clientId = clientId;
        this.listener = listener;
        this.tag = tag;
    }
    
    @Override
    public final void binderDied() {
        try {
            Log.i("ClientDeathRecipient", "a client is death,will be unregistered");
            // Unlinking comes first, so if it throws (for example on a null clientBinder) the
            // catch below only logs the failure and the listener is never told.
            this.clientBinder.asBinder().unlinkToDeath((IBinder.DeathRecipient)this, 0);
            if (this.listener != null) {
                this.listener.onClientDeath(this.clientId);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.i("ClientDeathRecipient", "a client is death,but unregister it failed," + ex.getMessage());
        }
    }
}
