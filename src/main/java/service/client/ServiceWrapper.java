/*
 * Holds the binding state that ServiceClientBase and ServiceConnector share for one service: the
 * callback, bind listener, current interface, bound flag and the client proxy handed to register.
 * bind starts a binding to the given action inside the app's own package, and the connector fills
 * in the interface and bound flag once the service connects. disconnect clears both and notifies
 * the listener.
 */
package service.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draronex.diagnostic.common.IServiceInterface;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientProxy;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceWrapper<TParam extends Serializable, TReturnData extends ServiceInvokeNotification> {
    public ServiceCallback<TReturnData> callback;
    public ServiceBindListener bindListener;
    public IServiceInterface serviceInterface;

    /**
     * True only while a registration has succeeded; set by ServiceConnector and cleared by
     * disconnect.
     */
    public AtomicBoolean bound;
    public ClientProxy<TReturnData> clientProxy;
    public String serviceAction;

    public Context context;
    public ResultConverter<TReturnData> converter;
    public ServiceConnector connection;

    public ServiceWrapper(ServiceCallback<TReturnData> callback, Context context, ServiceBindListener listener,
                           String serviceAction, ResultConverter<TReturnData> converter) {
        this.callback = callback;
        this.context = context;
        this.converter = converter;
        this.bindListener = listener;
        this.serviceAction = serviceAction;
        this.bound = new AtomicBoolean(false);
        this.clientProxy = new ClientProxy<>(callback, this.converter);
        this.connection = new ServiceConnector(this);
    }

    /**
     * The intent is limited to this app's package, and an empty action is left unset. A refused
     * bind still calls unbind to release the connection object, and an exception gives false.
     */
    public final boolean bind() {
        if(this.bound.get()) {
            return true;
        }

        Intent intent = new Intent();
        if(!TextUtils.isEmpty(this.serviceAction)) {
            intent.setAction(this.serviceAction);
        }
        intent.setPackage(this.context.getPackageName());

        boolean success = false;
        try {
            success = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            if(!success) {
                this.unbind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public final void unbind() {
        try {
            this.context.unbindService(this.connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener fires only when bound was true, so repeated disconnects, or one after a refused
     * registration, report no unbind.
     */
    public final void disconnect() {
        this.serviceInterface = null;
        this.unbind();
        if(this.bound.get()) {
            this.bound.set(false);
            if(this.bindListener != null) {
                this.bindListener.onServiceUnbund(this);
            }

        }
    }
}
