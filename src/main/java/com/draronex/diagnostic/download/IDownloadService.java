/*
 * Declares the Binder interface clients use to drive the download service: register a session with
 * an IDownloadClient callback, request downloads and cancellations by session id, and unregister.
 * Stub decodes incoming transactions 1 to 5 into the five methods and writes each reply. Proxy
 * encodes each call in the same field order and decodes the boolean results of register and
 * download from an int. asInterface picks the local object or a new Proxy. setDefaultImpl installs
 * a one-time fallback that Proxy calls when the remote does not handle a transaction. Default
 * returns false or does nothing for each method.
 */
package com.draronex.diagnostic.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {
    /**
     * Transaction codes follow declaration order on both Stub and Proxy: register 1, unregister 2,
     * download 3, cancel 4 and cancelAll 5.
     */
    boolean register(long sessionId, String applicationId, IDownloadClient client) throws RemoteException;

    void unregister(long sessionId) throws RemoteException;

    boolean download(long sessionId, String parameter) throws RemoteException;

    void cancel(long sessionId, String url) throws RemoteException;

    void cancelAll(long sessionId) throws RemoteException;

    /* Service */
    abstract class Stub extends Binder implements IDownloadService {
        public Stub() {
            this.attachInterface(this,
                    "com.draronex.diagnostic.download.IDownloadService");
        }

        /**
         * Returns null for a null binder; a local object is returned only if it really implements
         * IDownloadService, otherwise a new Proxy wraps the binder.
         */
        public static IDownloadService asInterface(IBinder binder) {
            if (binder == null) return null;

            IInterface localInterface = binder.queryLocalInterface(
                    "com.draronex.diagnostic.download.IDownloadService");

            return (localInterface != null
                    && localInterface instanceof IDownloadService)
                    ? (IDownloadService) localInterface
                    : new Proxy(binder);
        }

        public static IDownloadService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Same one-time rule as the client interface: the first non-null impl is stored, a null
         * impl before that gives false, and a second store attempt throws.
         */
        public static boolean setDefaultImpl(IDownloadService impl) {
            if (Proxy.defaultImpl == null && impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            }

            if (Proxy.defaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");

            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled code breaks out to return true; only unknown codes go to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.draronex.diagnostic.download.IDownloadService";
            boolean result = false;

            switch (code) {
                // The descriptor query writes only the descriptor string and skips the interface
                // check.
                case 1598968902:
                    reply.writeString(descriptor);
                    break;
                case 1:
                    data.enforceInterface(descriptor);

                    // Arguments are read in the order Proxy.register wrote them: session id,
                    // application id, then the client binder. asInterface turns that binder into a
                    // local IDownloadClient or a Proxy, and a null binder gives a null client.
                    result = this.register(
                            data.readLong(),
                            data.readString(),
                            IDownloadClient.Stub.asInterface(data.readStrongBinder()));

                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; Proxy reads any
                    // nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                case 2:
                    data.enforceInterface(descriptor);
                    this.unregister(data.readLong());
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface(descriptor);

                    result = this.download(data.readLong(), data.readString());

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                case 4:
                    data.enforceInterface(descriptor);
                    this.cancel(data.readLong(), data.readString());
                    reply.writeNoException();
                    break;
                case 5:
                    data.enforceInterface(descriptor);
                    this.cancelAll(data.readLong());
                    reply.writeNoException();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }

            return true;
        }

        public static class Proxy implements IDownloadService {
            public IBinder remote;
            public static IDownloadService defaultImpl;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return "com.draronex.diagnostic.download.IDownloadService";
            }

            /**
             * A null client is sent as a null binder, which the Stub side turns back into a null
             * client.
             */
            public boolean register(long sessionId, String applicationId, IDownloadClient service) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result = false;

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadService");
                    data.writeLong(sessionId);
                    data.writeString(applicationId);
                    data.writeStrongBinder(service != null ? service.asBinder() : null);
                    // The fallback is used only when the remote did not handle the transaction and
                    // a default is installed; the reply is then never read, but the finally block
                    // still recycles both parcels.
                    if (!this.remote.transact(1, data, reply, 0) && IDownloadService.Stub.getDefaultImpl() != null) {
                        return IDownloadService.Stub.getDefaultImpl().register(sessionId, applicationId, service);
                    }

                    // readException rethrows any exception the service wrote in place of
                    // writeNoException, before the result int is read.
                    reply.readException();

                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Carries only the session id; the service-side result is void, so only a possible
             * exception is read from the reply.
             */
            public void unregister(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadService");
                    data.writeLong(sessionId);
                    if (!this.remote.transact(2, data, reply, 0) && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().unregister(sessionId);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends the session id and the raw parameter string; the JSON inside is not checked
             * here, and the service's boolean decides the result.
             */
            public boolean download(long sessionId, String parameter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result = false;

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadService");
                    data.writeLong(sessionId);
                    data.writeString(parameter);
                    if (!this.remote.transact(3, data, reply, 0) && IDownloadService.Stub.getDefaultImpl() != null) {
                        return IDownloadService.Stub.getDefaultImpl().download(sessionId, parameter);
                    }

                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends the session id and the url; whether anything matched is not reported back.
             */
            public void cancel(long sessionId, String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadService");
                    data.writeLong(sessionId);
                    data.writeString(url);
                    if (!this.remote.transact(4, data, reply, 0) && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().cancel(sessionId, url);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends only the session id, and like cancel returns nothing beyond a possible
             * exception.
             */
            public void cancelAll(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.draronex.diagnostic.download.IDownloadService");
                    data.writeLong(sessionId);
                    if (!this.remote.transact(5, data, reply, 0) && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().cancelAll(sessionId);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }



    /**
     * Candidate for setDefaultImpl: register and download return false, and the other methods do
     * nothing.
     */
    class Default implements IDownloadService {
        public IBinder asBinder() {
            return null;
        }

        public boolean register(long sessionId, String applicationId, IDownloadClient service) {
            return false;
        }

        public void unregister(long sessionId) {
        }

        public boolean download(long sessionId, String parameter) {
            return false;
        }

        public void cancel(long sessionId, String url) {
        }

        public void cancelAll(long sessionId) {
        }
    }
}
