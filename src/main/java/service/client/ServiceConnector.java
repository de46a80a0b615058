/*
 * Android ServiceConnection for one ServiceWrapper that turns a bind into a registered session. On
 * connection it wraps the binder as IServiceInterface and watches it for death. It then registers
 * the wrapper's callback id, notify action and client proxy, and stores the outcome in the
 * wrapper's bound flag. System disconnects, a dead binding and binder death all end in
 * onServiceDisconnected, which runs the wrapper's disconnect once per connection.
 */
package service.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draronex.diagnostic.common.IServiceInterface;

public final class ServiceConnector implements ServiceConnection {
    public ServiceWrapper wrapper;
    /**
     * Starts true so a disconnect report before any connection does nothing; cleared on each
     * connection and set again by the first disconnect that follows.
     */
    public volatile boolean disconnected;

    public ServiceConnector(ServiceWrapper wrapper) {
        this.wrapper = wrapper;
        this.disconnected = true;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        this.onServiceDisconnected(componentName);
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        Log.i("ServiceConnector", (new StringBuilder("onNullBinding:")).append(name.getClassName()).toString());
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        IServiceInterface iface = IServiceInterface.Stub.asInterface(binder);
        try {
            // Cleared before death is watched, so a death reported right away is not ignored by
            // the disconnected check.
            this.disconnected = false;
            DeathWatcher deathWatcher = new DeathWatcher(iface, name, this);
            iface.asBinder().linkToDeath(deathWatcher, 0);
            if(this.wrapper != null) {
                this.wrapper.serviceInterface = iface;

                boolean registered = false;
                try {
                    registered = iface.register(this.wrapper.callback.getId(), this.wrapper.callback.getNotifyAction(),
                            this.wrapper.clientProxy);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                this.wrapper.bound.set(registered);
                if(!registered) {
                    // A refused registration releases the binding, and the bind listener is told
                    // only on success.
                    this.wrapper.unbind();
                } else if(this.wrapper.bindListener != null) {
                    this.wrapper.bindListener.onServiceBund(this.wrapper);
                }
            }
        } catch (Exception e) {
            // Any failure, such as linking to a binder that has already died, is logged and skips
            // registration.
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        try {
            // Checking and setting the flag under this lock lets only the first of several
            // disconnect reports run the teardown.
            synchronized (this) {
                if(this.disconnected) {
                    return;
                }

                this.disconnected = true;
            }
            if(this.wrapper != null) {
                this.wrapper.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class DeathWatcher implements IBinder.DeathRecipient {
        public IServiceInterface service;
        public ComponentName component;
        public ServiceConnector owner;

        public DeathWatcher(IServiceInterface service, ComponentName component, ServiceConnector owner) {
            this.service = service;
            this.component = component;
            this.owner = owner;
        }

        @Override
        public final void binderDied() {
            Log.i("ServiceConnector", "a service is death.");
            // The recipient unlinks itself before reporting, so it is not left attached to the
            // dead binder.
            this.service.asBinder().unlinkToDeath(this, 0);
            this.owner.onServiceDisconnected(this.component);
        }
    }
}
