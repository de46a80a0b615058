/*
 * Defines the notification callback a download client exposes over Binder, using the standard AIDL
 * stub and proxy layout. Stub is the receiving side: onTransact decodes transaction 1 into
 * downloadNotify. asInterface returns the local object for a binder in the same process and
 * otherwise wraps the binder in Proxy. Proxy writes the interface token and the result string into
 * a Parcel and transacts. When the remote does not handle the transaction and a default
 * implementation was installed with setDefaultImpl, Proxy calls that implementation instead.
 * Default is an empty implementation.
 */
package com.draronex.diagnostic.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadClient extends IInterface {
    void downloadNotify(String result) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadClient {
        // CONSTRUCT...
        public Stub (){
            this.attachInterface(this,
                    "com.draronex.diagnostic.download.IDownloadClient");
        }

        /**
         * Returns null for a null binder; the instanceof check keeps a local object of another
         * type, registered under this descriptor, from being cast.
         */
        public static IDownloadClient asInterface(IBinder binder) {
            if (binder == null) return null;

            IInterface localInterface = binder.queryLocalInterface(
                    "com.draronex.diagnostic.download.IDownloadClient");

            return (localInterface != null
                    && localInterface instanceof IDownloadClient)
                    ? (IDownloadClient) localInterface
                    : new Stub.Proxy(binder);
        }

        public static IDownloadClient getDefaultImpl() {
            return Stub.Proxy.defaultImpl;
        }

        /**
         * The default can be set once. The first non-null impl is stored and true is returned; a
         * null impl before that gives false; any call after one is stored throws.
         */
        public static boolean setDefaultImpl(IDownloadClient impl) {
            if (Stub.Proxy.defaultImpl == null && impl != null) {
                Stub.Proxy.defaultImpl = impl;
                return true;
            }

            if (Stub.Proxy.defaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");

            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.draronex.diagnostic.download.IDownloadClient";
            switch(code) {
                // Answers the descriptor query with the descriptor string, without an interface
                // check.
                case 1598968902:
                    reply.writeString(descriptor);
                    return true;
                // Transaction 1 reads fields in the order Proxy.downloadNotify writes them: the
                // interface token, then the single string.
                case 1:
                    data.enforceInterface(descriptor);
                    this.downloadNotify(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }


        public static class Proxy implements IDownloadClient {
            public IBinder remote;
            public static IDownloadClient defaultImpl;

           public Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return "com.draronex.diagnostic.download.IDownloadClient";
            }

            public void downloadNotify(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadClient");
                    data.writeString(result);
                    // transact returning false means the remote did not handle the code. Only
                    // then, and only if a default is installed, is the call served locally,
                    // without reading a reply.
                    if (!this.remote.transact(1, data, reply, 0) && IDownloadClient.Stub.getDefaultImpl() != null) {
                        IDownloadClient.Stub.getDefaultImpl().downloadNotify(result);
                        return;
                    }

                    reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including the early return.
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }


class Default implements IDownloadClient {
    public IBinder asBinder() {
        return null;
    }

    public void downloadNotify(String result) {
    }
}
}
