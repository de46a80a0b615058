/*
 * Declares the service-side binder contract: a client registers a callback under a numeric id,
 * invokes actions by that id, and unregisters. Proxy writes the interface token and then the
 * arguments in declaration order, and sends them under code 1 (register), 2 (unregister) or 3
 * (invoke). Stub.onTransact reads them back in the same order, calls the concrete method, and
 * writes a no-exception marker. For the two boolean calls it also writes 1 or 0. register carries
 * the client's callback binder, which the stub turns back into an IClientInterface before calling
 * the implementation.
 */
package com.draronex.diagnostic.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceInterface extends IInterface {
    boolean invoke(long clientId, String action, String data, String extra) throws RemoteException;

    boolean register(long clientId, String name, IClientInterface client) throws RemoteException;

    void unregister(long clientId) throws RemoteException;

    public static abstract class Stub
    extends Binder
    implements IServiceInterface {
        /**
         * The descriptor is also written literally everywhere else in this interface; the token
         * Proxy writes and the one onTransact enforces must stay identical or every call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IServiceInterface";
        /**
         * onTransact and each Proxy method use the literals 1, 2 and 3 rather than these
         * constants, so a renumbering must change all three places together.
         */
        public static final int TRANSACTION_invoke = 3;
        public static final int TRANSACTION_register = 1;
        public static final int TRANSACTION_unregister = 2;

        public Stub() {
            this.attachInterface(this, "com.draronex.diagnostic.fwcom.IServiceInterface");
        }

        /**
         * A null binder yields null, a same-process service comes back as itself, and any other
         * binder is wrapped in a new Proxy.
         */
        public static IServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.draronex.diagnostic.fwcom.IServiceInterface");
            if (localInterface != null && localInterface instanceof IServiceInterface) {
                return (IServiceInterface)localInterface;
            }
            return new Proxy(binder);
        }

        public static IServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Stores the process-wide fallback once only: a second call throws, and a null argument
         * returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(IServiceInterface impl) {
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
            // Dispatch is 1 register, 2 unregister, 3 invoke; one further code returns the
            // descriptor, and anything else goes to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString("com.draronex.diagnostic.fwcom.IServiceInterface");
                        return true;
                    }
                    data.enforceInterface("com.draronex.diagnostic.fwcom.IServiceInterface");
                    // Arguments are read in the order Proxy wrote them (id, action, data, extra);
                    // reordering one side without the other shifts every field.
                    boolean invoked = this.invoke(data.readLong(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, and Proxy treats any non-zero value as true.
                    reply.writeInt(invoked ? 1 : 0);
                    return true;
                }
                data.enforceInterface("com.draronex.diagnostic.fwcom.IServiceInterface");
                this.unregister(data.readLong());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.draronex.diagnostic.fwcom.IServiceInterface");
            // A null binder written by Proxy comes back as a null client here, because asInterface
            // returns null for it.
            boolean registered = this.register(data.readLong(), data.readString(), IClientInterface.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(registered ? 1 : 0);
            return true;
        }

        public static class Proxy
        implements IServiceInterface {
            public static IServiceInterface sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.draronex.diagnostic.fwcom.IServiceInterface";
            }

            @Override
            public boolean invoke(long clientId, String action, String payload, String extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // result starts true and is cleared only by a zero reply, so a reply int of 1, or
                // any other non-zero value, returns true.
                boolean result = true;
                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.fwcom.IServiceInterface");
                    data.writeLong(clientId);
                    data.writeString(action);
                    data.writeString(payload);
                    data.writeString(extra);
                    boolean transacted = this.mRemote.transact(3, data, reply, 0);
                    // The default implementation answers only when the remote did not handle the
                    // code; otherwise a remote exception surfaces from readException before the
                    // int is read.
                    if (!transacted && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().invoke(clientId, action, payload, extra);
                    }
                    reply.readException();
                    int value = reply.readInt();
                    if (value == 0) {
                        result = false;
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean register(long clientId, String name, IClientInterface client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = true;
                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.fwcom.IServiceInterface");
                    data.writeLong(clientId);
                    data.writeString(name);
                    // A null client is sent as a null binder rather than failing on the client
                    // side.
                    IBinder binder = client != null ? client.asBinder() : null;
                    data.writeStrongBinder(binder);
                    boolean transacted = this.mRemote.transact(1, data, reply, 0);
                    if (!transacted && IServiceInterface.Stub.getDefaultImpl() != null) {
                        return IServiceInterface.Stub.getDefaultImpl().register(clientId, name, client);
                    }
                    reply.readException();
                    int value = reply.readInt();
                    if (value == 0) {
                        result = false;
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregister(long clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.fwcom.IServiceInterface");
                    data.writeLong(clientId);
                    // Even without a return value, readException still rethrows an exception that
                    // the service side wrote.
                    boolean transacted = this.mRemote.transact(2, data, reply, 0);
                    if (!transacted && IServiceInterface.Stub.getDefaultImpl() != null) {
                        IServiceInterface.Stub.getDefaultImpl().unregister(clientId);
                        return;
                    }
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    /**
     * Fallback whose every call does nothing and reports false; asBinder returns null.
     */
    public static class Default
    implements IServiceInterface {
        @Override
        public boolean invoke(long clientId, String action, String data, String extra) {
            return false;
        }

        @Override
        public boolean register(long clientId, String name, IClientInterface client) {
            return false;
        }

        @Override
        public void unregister(long clientId) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
