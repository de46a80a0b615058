/*
 * Defines the callback contract a service uses to push one string message to a client over a
 * binder, with a single transaction code. Stub.asInterface returns the local object when the
 * binder lives in the same process and otherwise wraps it in Proxy. Proxy writes the interface
 * token and the message into a Parcel and sends them as transaction 1. On the receiving side,
 * Stub.onTransact checks the token and calls serviceNotify. A process-wide fallback kept in
 * Proxy.sDefaultImpl is used only when the remote transact returns false.
 */
package com.draronex.diagnostic.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientInterface extends IInterface {
    void serviceNotify(String message) throws RemoteException;

    /**
     * No-op implementation; asBinder returns null, so an instance of it cannot be written into a
     * parcel as a callback.
     */
    class Default
    implements IClientInterface {
        @Override
        public void serviceNotify(String message) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static abstract class Stub
    extends Binder
    implements IClientInterface {
        /**
         * Attaching the descriptor lets queryLocalInterface find this object, so asInterface can
         * skip the proxy for same-process callers.
         */
        public Stub() {
            this.attachInterface(this, "com.draronex.diagnostic.fwcom.IClientInterface");
        }

        public static IClientInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.draronex.diagnostic.fwcom.IClientInterface");
            // Same-process callers get the real object, so serviceNotify runs directly on the
            // calling thread without any parceling.
            if (localInterface != null && localInterface instanceof IClientInterface) {
                return (IClientInterface)localInterface;
            }
            return new Proxy(binder);
        }

        public static IClientInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The fallback can be stored only once: a second call throws even with the same value, and
         * a null argument returns false without storing anything.
         */
        public static boolean setDefaultImpl(IClientInterface impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // Apart from code 1, this one other code is answered by writing the descriptor
                // string; every other code goes to Binder's own handling.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.draronex.diagnostic.fwcom.IClientInterface");
                return true;
            }
            // The token must match the one Proxy writes first, otherwise enforceInterface rejects
            // the parcel before the message is read.
            data.enforceInterface("com.draronex.diagnostic.fwcom.IClientInterface");
            this.serviceNotify(data.readString());
            reply.writeNoException();
            return true;
        }

        public static class Proxy
        implements IClientInterface {
            public static IClientInterface sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.draronex.diagnostic.fwcom.IClientInterface";
            }

            @Override
            public void serviceNotify(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.fwcom.IClientInterface");
                    data.writeString(message);
                    // The fallback runs only when transact reports the code as unhandled and a
                    // default exists; otherwise readException rethrows any exception the remote
                    // side wrote into the reply.
                    if (!this.mRemote.transact(1, data, reply, 0) && IClientInterface.Stub.getDefaultImpl() != null) {
                        IClientInterface.Stub.getDefaultImpl().serviceNotify(message);
                        return;
                    }
                    reply.readException();
                    return;
                }
                finally {
                    // Both parcels return to the pool on every path, including the early return
                    // and thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
