/*
 * Base service implementation that keeps one ClientSession per client id. register builds the
 * session and stores it in the registry. It attaches a per-client sender and handler taken from
 * the two factories' caches, lets the subclass set it up through onRegistered, and then watches
 * the client binder for death. invoke looks up the session and hands it to the subclass's
 * doInvoke. unregister, also reached from onClientDeath, tears everything down in reverse.
 * deathRecipients holds each id's recipient so that unregister can unlink it.
 */
package com.draronex.diagnostic.common;

import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceImplBase
extends IServiceInterface.Stub
implements ClientDeathListener {
    private static final String TAG = "ServiceImplBase";
    private ClientSessionRegistry clientContainer;
    private ServiceClientFactory notificationQueueManager;
    private HandlerFactory notificationSchedulerManager;
    private final Map<Long, ClientDeathRecipient> deathRecipients = new ConcurrentHashMap<Long, ClientDeathRecipient>();

    public ServiceImplBase(ClientSessionRegistry clientSessionRegistry, ServiceClientFactory serviceClientFactory, HandlerFactory handlerFactory) {
        this.clientContainer = clientSessionRegistry;
        this.notificationQueueManager = serviceClientFactory;
        this.notificationSchedulerManager = handlerFactory;
    }

    public abstract boolean doInvoke(ClientSession session, String action, String data, String extra);

    public ClientSessionRegistry getClientContainer() {
        return this.clientContainer;
    }

    public ServiceClientFactory getNotificationQueueManager() {
        return this.notificationQueueManager;
    }

    public HandlerFactory getNotificationSchedulerManager() {
        return this.notificationSchedulerManager;
    }

    @Override
    public boolean invoke(long clientId, String action, String data, String extra) {
        try {
            ClientSession session = this.clientContainer.get(clientId);
            if (session == null) {
                return false;
            }
            return this.doInvoke(session, action, data, extra);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            Log.i(TAG, "client " + clientId + " invoke " + action + ".");
            return false;
        }
    }

    public abstract void onRegistered(ClientSession session);

    @Override
    public void onClientDeath(long clientId) {
        try {
            // called through the interface, whose declaration throws RemoteException
            ((IServiceInterface) this).unregister(clientId);
        }
        catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        Log.i(TAG, "client " + clientId + " death.");
    }

    @Override
    public boolean register(long clientId, String name, IClientInterface client) throws RemoteException {
        ClientSession session = new ClientSession();
        session.client = client;
        session.id = clientId;
        new Date();
        // The session is already in the registry when onRegistered runs, so the subclass hook can
        // look it up by id.
        this.clientContainer.put(session.id, session);
        // Sender and handler come from the factories' per-id caches; the casts throw
        // ClassCastException if a factory holds another type.
        session.sender = (ServiceInvokeNotificationHolder) this.notificationQueueManager.getCached(clientId);
        session.handler = (NotificationHandler) this.notificationSchedulerManager.getCached(clientId);
        this.onRegistered(session);
        // The recipient gets this object as its listener, so the client's death leads to
        // onClientDeath with this id and then to unregister.
        ClientDeathRecipient deathRecipient = new ClientDeathRecipient(clientId, client, this, session.data);
        client.asBinder().linkToDeath(deathRecipient, 0);
        this.deathRecipients.put(clientId, deathRecipient);
        Log.i(TAG, "client " + clientId + " register ok.");
        return true;
    }

    public abstract void onUnregister(ClientSession session);

    @Override
    public void unregister(long clientId) {
        ClientSession session = this.clientContainer.get(clientId);
        if (session == null) {
            return;
        }
        // The recipient is removed from the map before unlinking, so each recipient is unlinked at
        // most once, and a session without a stored recipient skips this step.
        ClientDeathRecipient deathRecipient = this.deathRecipients.remove(clientId);
        if (deathRecipient != null && session.client != null) {
            session.client.asBinder().unlinkToDeath(deathRecipient, 0);
        }
        try {
            this.onUnregister(session);
        }
        catch (Exception exception) {
            // a failing subclass hook does not stop the cleanup
        }
        NotificationHandler handler = session.handler;
        if (handler != null) {
            handler.stop();
        }
        ServiceInvokeNotificationHolder sender = session.sender;
        if (sender != null) {
            sender.clear();
        }
        // Evicting from both factories drops the cached per-client objects, so a later register
        // with the same id obtains them through getCached again.
        this.notificationSchedulerManager.evict(clientId);
        this.notificationQueueManager.evict(clientId);
        // The session is removed last, which also makes a repeated unregister for the same id
        // return at the null check above.
        this.clientContainer.clients.remove(Long.valueOf(clientId));
        Log.i(TAG, "client " + clientId + " unregister ok.");
    }
}
