/*
 * Base for a client of a bound service in the app's own package, pairing one ServiceWrapper with a
 * ServiceClientListener. The client is also the wrapper's callback and bind listener. Its id and
 * notify action, inherited from ServiceNotifyBase, are what the connector registers, and a
 * successful registration calls onServiceBund, which sets isBound and tells the listener. Callers
 * set the id and notify action, call connect, wait for onServiceConnected, then use call;
 * disconnect unregisters the id and tears the binding down. Results arriving through serviceNotify
 * are forwarded to the listener with this client.
 */
package service.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.draronex.diagnostic.common.IServiceInterface;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServiceClientBase<TParam extends Serializable, TReturnData extends ServiceInvokeNotification>
        extends ServiceNotifyBase<TReturnData> implements ServiceBindListener {
    private static final String TAG = "ClientBaseImpl";

    private Context context;
    private ServiceClientListener serviceClientNotify;
    private ServiceWrapper<TParam, TReturnData> serviceWrapper;
    private ResultConverter<TReturnData> converter;

    private String serviceAction;
    /**
     * Client-side view of registration, set by onServiceBund and cleared by onServiceUnbund; call
     * and disconnect also check the wrapper's own bound flag.
     */
    private AtomicBoolean isBound;

    public ServiceClientBase(Context context, String serviceAction, ServiceClientListener serviceNotify,
                             ResultConverter<TReturnData> converter) {
        this.context = context;
        this.serviceAction = serviceAction;
        this.serviceClientNotify = serviceNotify;
        this.converter = converter;

        this.serviceWrapper = new ServiceWrapper<TParam, TReturnData>(this, this.context, this, this.serviceAction, converter);
        // connect() binds, once the subclass and its owner have set the id that registration sends;
        // onServiceBund sets this once registration completes.
        this.isBound = new AtomicBoolean(false);
    }

    /**
     * Returns false until both flags show a completed registration, or when the interface is
     * missing or the remote call throws; otherwise it returns what invoke reports. The request
     * carries this client's id, a null name is sent as the empty string, and params go unchanged.
     */
    public boolean call(String action, String name, String params) {
        if(!this.isBound.get()) {
            return false;
        }

        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if(!wrapper.bound.get()) {
            return false;
        }

        boolean result = false;

        try {
            if(name == null) {
                name = "";
            }

            IServiceInterface service = wrapper.serviceInterface;
            if(service != null) {
                result = service.invoke(wrapper.callback.getId(), action, name, params);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True from bind only means the bind request was accepted; isBound turns true later in
     * onServiceBund, so a call made right after connect still returns false.
     */
    public boolean connect() {
        return isBound.get() || this.serviceWrapper.bind();
    }

    /**
     * Does nothing unless registered. A failed unregister is logged and the local teardown still
     * runs; wrapper.disconnect then unbinds and, through onServiceUnbund, clears isBound.
     */
    public void disconnect() {
        if(!this.isBound.get()) {
            return;
        }

        ServiceWrapper<TParam, TReturnData> wrapper = this.serviceWrapper;
        if(!wrapper.bound.get()) {
            return;
        }

        try {
            IServiceInterface service = wrapper.serviceInterface;
            if(service != null) {
                service.unregister(wrapper.callback.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        wrapper.disconnect();
    }

    /**
     * Reads meta-data from this app's own manifest entry; a missing bundle, a missing key or an
     * unknown package gives 0.
     */
    public int getApplicationIntegerMetadata(String name) {
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            return appInfo.metaData != null ? appInfo.metaData.getInt(name, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same lookup as the int version; any missing value gives 0L.
     */
    public long getApplicationLongMetadata(String name) {
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData != null ? (long) appInfo.metaData.getInt(name, 0) : 0L;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Returns null for a missing bundle, a missing key or an unknown package.
     */
    public String getApplicationStringMetadata(String name) {
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);

            return appInfo.metaData != null ? appInfo.metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Listener exceptions are caught and logged, so they cannot escape into the connector callback
     * that called this.
     */
    @Override
    public void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> wrapper) {
        this.isBound.set(true);
        if(this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceConnected(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> wrapper) {
        this.isBound.set(false);
        if(this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceDisconnected(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each result is passed to the listener with this client; listener exceptions are logged.
     */
    @Override
    public void serviceNotify(TReturnData data) {
        if(this.serviceClientNotify != null) {
            try {
                this.serviceClientNotify.onServiceResult(this, data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
