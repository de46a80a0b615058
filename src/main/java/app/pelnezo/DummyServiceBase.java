/*
 * Keeps the clients of an in-process service in a ClientContainer and routes their calls to
 * subclass hooks. register builds a ClientEntry with its notifier, sender holder and handler,
 * stores it under its tag, then calls onRegistered. invoke looks the entry up by tag and hands it
 * to doInvoke. unregister calls onUnregister, stops the handler, clears the sender and drops the
 * entry. Subclasses reach the container through getClientContainer.
 */
package app.pelnezo;

import android.util.Log;

import com.draronex.diagnostic.common.NotificationHandler;
import com.draronex.diagnostic.common.ServiceInvokeNotificationHolder;

import java.util.Date;

public abstract class DummyServiceBase {

    private ClientContainer clientContainer;
    private final static String TAG = "DummyServiceImplBase";

    public abstract void onRegistered(ClientEntry clientEntry);
    public abstract boolean doInvoke(ClientEntry clientEntry, String code, Object param, String callbackId);
    public abstract void onUnregister(ClientEntry clientEntry);

    /**
     * Always returns true, and the entry is already in the container when onRegistered runs.
     */
    public boolean register(long clientTag, String invokeToken, ServiceNotifier notifier) {
        ClientEntry entry = new ClientEntry();
        entry.client = notifier;
        entry.id = clientTag;
        new Date();

        clientContainer.put(clientTag, entry);
        entry.sender = new ServiceInvokeNotificationHolder(clientTag);
        entry.handler = new NotificationHandler(entry);
        onRegistered(entry);
        Log.i(TAG, "dummy service client " + clientTag + " register ok.");
        return true;
    }

    /**
     * An unknown tag is ignored; exceptions from onUnregister are swallowed so the handler stop
     * and sender clear still run.
     */
    public void unregister(long clientTag) {
        ClientEntry entry = clientContainer.get(clientTag);
        if(entry==null)
            return;

        try {
            onUnregister(entry);
        } catch (Exception ex) {
        }

        if(entry.handler!=null)
            entry.handler.stop();
        if(entry.sender!=null)
            entry.sender.clear();

        clientContainer.clients.remove(Long.valueOf(clientTag));
        Log.i(TAG, "dummy service client " + clientTag + " unregister ok.");
    }

    public DummyServiceBase(ClientContainer container) {
        this.clientContainer = container;
    }

    public ClientContainer getClientContainer() {
        return clientContainer;
    }

    /**
     * Returns false for an unknown tag or when doInvoke throws; the exception is printed, not
     * rethrown.
     */
    public boolean invoke(long clientTag, String code, Object param, String callbackId)
    {
        try {
            ClientEntry entry = clientContainer.get(clientTag);
            if(entry==null)
                return false;

            return doInvoke(entry, code, param, callbackId);
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "dummy service client " + clientTag + " invoke " + code + ".");
        return false;
    }
}
