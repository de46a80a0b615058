/*
 * Defines a Binder IPC contract for device control calls (LEDs, reboot, shutdown, network
 * settings) together with the client and server halves that carry it between processes. A caller
 * gets an instance through Stub.asInterface: inside the serving process that is the Stub subclass
 * itself, elsewhere a Proxy that writes arguments into a Parcel, sends them under a numeric
 * transaction code and reads the reply. On the serving side Stub.onTransact switches on the same
 * code, checks the interface token, reads the arguments in the same order and calls the concrete
 * method. A single process-wide fallback, set once through setDefaultImpl, is used by the Proxy
 * when the remote side reports a transaction as unhandled, and Default provides no-op methods for
 * that role.
 */
package android.draronex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a Proxy implementation performs a cross-process
 * call that can fail in transit or rethrow an exception recorded by the server.
 */
public interface IxtoolService extends IInterface {
    void closeLed(String ledName) throws RemoteException;

    void openLed(String ledName) throws RemoteException;

    void reboot(String reason) throws RemoteException;

    void setDoIPaddress(String ip, String mask, String gateway, String dns) throws RemoteException;

    /**
     * The only method with a result; across processes the boolean travels as an int written after
     * the reply's exception header.
     */
    boolean setEthon(String iface) throws RemoteException;

    void setEthstate() throws RemoteException;

    void setPelvadex(String ssid, String password) throws RemoteException;

    void setHostapdoff() throws RemoteException;

    void setHostapdon() throws RemoteException;

    void setIPaddress(String ip, String mask, String gateway, String dns, String iface) throws RemoteException;

    /**
     * Both booleans cross the process boundary as ints, written before and after the reason
     * string.
     */
    void shutdown(boolean confirm, String reason, boolean wait) throws RemoteException;

    /**
     * The two ints are written and read in this parameter order, so swapping them on one side
     * silently swaps their meaning.
     */
    void writeLed(int value, int brightness) throws RemoteException;

    /**
     * Server-side base class: a concrete service extends it and implements the interface methods,
     * which onTransact calls after reading their arguments from the incoming parcel.
     */
    public abstract static class Stub extends Binder implements IxtoolService {
        /**
         * Codes 1 to 12 identify each method on the wire; the Proxy sends and onTransact switches
         * on these same constants, so both sides must agree on every value or calls reach the
         * wrong method.
         */
        public static final int TRANSACTION_closeLed = 9;
        public static final int TRANSACTION_openLed = 7;
        public static final int TRANSACTION_reboot = 5;
        public static final int TRANSACTION_setDoIPaddress = 2;
        public static final int TRANSACTION_setEthon = 4;
        public static final int TRANSACTION_setEthstate = 3;
        public static final int TRANSACTION_setPelvadex = 10;
        public static final int TRANSACTION_setHostapdoff = 11;
        public static final int TRANSACTION_setHostapdon = 12;
        public static final int TRANSACTION_setIPaddress = 1;
        public static final int TRANSACTION_shutdown = 6;
        public static final int TRANSACTION_writeLed = 8;
        /**
         * Serves three roles: key for attachInterface and queryLocalInterface, token written first
         * by every Proxy call and checked by enforceInterface, and the string returned for the
         * descriptor query in onTransact.
         */
        private static final String DESCRIPTOR = "android.draronex.IxtoolService";

        public static class Proxy implements IxtoolService {
            /**
             * Static, so one fallback is shared by all Proxy instances in the process; it is
             * written only through Stub.setDefaultImpl.
             */
            public static IxtoolService sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.draronex.IxtoolService
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // android.draronex.IxtoolService
            public void setIPaddress(String ip , String netmask, String dns, String domain,String iface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    _data.writeString(netmask);
                    _data.writeString(dns);
                    _data.writeString(domain);
                    _data.writeString(iface);
                    // If transact returns true, or no fallback is set, readException rethrows any
                    // exception the server recorded; only a false return with a fallback present
                    // sends the call to the fallback instead.
                    if (this.mRemote.transact(Stub.TRANSACTION_setIPaddress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setIPaddress(ip, netmask, dns, domain, iface);
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void setDoIPaddress(String ip, String netmask, String dns, String domain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    _data.writeString(netmask);
                    _data.writeString(dns);
                    _data.writeString(domain);
                    if (this.mRemote.transact(Stub.TRANSACTION_setDoIPaddress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setDoIPaddress(ip, netmask, dns, domain);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void setEthstate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_setEthstate, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setEthstate();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public boolean setEthon(String iface) throws RemoteException {
                // Starts false so that a zero reply int leaves the result false.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(iface);
                    // Written as the negation of the other methods' condition but choosing the
                    // same way: the fallback runs only when transact returns false and a fallback
                    // exists.
                    if (!this.mRemote.transact(Stub.TRANSACTION_setEthon, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // Returning from inside try still runs the finally block, so both parcels
                        // are recycled on this path too.
                        return Stub.getDefaultImpl().setEthon(iface);
                    }
                    // The exception header precedes the result, so it must be read first or the
                    // int would be misread.
                    _reply.readException();
                    // Any nonzero int counts as true: a server writing 1 yields true, 0 yields
                    // false.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void reboot(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(reason);
                    if (this.mRemote.transact(Stub.TRANSACTION_reboot, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().reboot(reason);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void shutdown(boolean confirm, String reason, boolean wait) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Encoded as 1 or 0; onTransact turns any nonzero int back into true.
                    _data.writeInt(confirm ? 1 : 0);
                    _data.writeString(reason);
                    _data.writeInt(wait ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().shutdown(confirm, reason, wait);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void openLed(String ledName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ledName);
                    if (this.mRemote.transact(Stub.TRANSACTION_openLed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().openLed(ledName);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void writeLed(int ledNumber, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(ledNumber);
                    _data.writeInt(value);
                    if (this.mRemote.transact(Stub.TRANSACTION_writeLed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().writeLed(ledNumber, value);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void closeLed(String ledName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ledName);
                    if (this.mRemote.transact(Stub.TRANSACTION_closeLed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().closeLed(ledName);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void setPelvadex(String ssid, String psk) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(psk);
                    if (this.mRemote.transact(Stub.TRANSACTION_setPelvadex, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setPelvadex(ssid, psk);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void setHostapdoff() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_setHostapdoff, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setHostapdoff();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.draronex.IxtoolService
            public void setHostapdon() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_setHostapdon, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setHostapdon();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is how
         * asInterface skips the Proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local object implementing the interface is returned
         * directly; anything else, such as a binder from another process, is wrapped in a new
         * Proxy on every call.
         */
        public static IxtoolService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IxtoolService)) {
                return new Proxy(obj);
            }
            return (IxtoolService) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Maps a transaction code to its method name, returning null for any code outside 1 to 12.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_closeLed /* 9 */:
                    return "closeLed";
                case TRANSACTION_openLed /* 7 */:
                    return "openLed";
                case TRANSACTION_reboot /* 5 */:
                    return "reboot";
                case TRANSACTION_setDoIPaddress /* 2 */:
                    return "setDoIPaddress";
                case TRANSACTION_setEthon /* 4 */:
                    return "setEthon";
                case TRANSACTION_setEthstate /* 3 */:
                    return "setEthstate";
                case TRANSACTION_setPelvadex /* 10 */:
                    return "setPelvadex";
                case TRANSACTION_setHostapdoff /* 11 */:
                    return "setHostapdoff";
                case TRANSACTION_setHostapdon /* 12 */:
                    return "setHostapdon";
                case TRANSACTION_setIPaddress /* 1 */:
                    return "setIPaddress";
                case TRANSACTION_shutdown /* 6 */:
                    return "shutdown";
                case TRANSACTION_writeLed /* 8 */:
                    return "writeLed";
                default:
                    return null;
            }
        }

        /**
         * Instance hook that simply defers to the static table, so both give the same name for a
         * code.
         */
        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1598968902) {
                // Preset false and used only by the shutdown branch, where it becomes true when
                // the third field is nonzero.
                boolean _arg1 = false;
                switch (code) {
                    case TRANSACTION_setIPaddress /* 1 */:
                        // enforceInterface rejects a parcel whose leading token differs from
                        // DESCRIPTOR by throwing, before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        setIPaddress(data.readString(), data.readString(),data.readString(), data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setDoIPaddress /* 2 */:
                        data.enforceInterface(DESCRIPTOR);
                        setDoIPaddress(data.readString(), data.readString(), data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setEthstate /* 3 */:
                        data.enforceInterface(DESCRIPTOR);
                        setEthstate();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setEthon /* 4 */:
                        data.enforceInterface(DESCRIPTOR);
                        boolean _result = setEthon(data.readString());
                        reply.writeNoException();
                        // Must follow writeNoException, because the Proxy reads the exception
                        // header before this int.
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case TRANSACTION_reboot /* 5 */:
                        data.enforceInterface(DESCRIPTOR);
                        reboot(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_shutdown /* 6 */:
                        data.enforceInterface(DESCRIPTOR);
                        // The reads mirror the Proxy's writes: confirm int, reason string, then
                        // wait int; reordering them would misread the parcel.
                        boolean _arg0 = data.readInt() != 0;
                        String _arg12 = data.readString();
                        if (data.readInt() != 0) {
                            _arg1 = true;
                        }
                        shutdown(_arg0, _arg12, _arg1);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_openLed /* 7 */:
                        data.enforceInterface(DESCRIPTOR);
                        openLed(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_writeLed /* 8 */:
                        data.enforceInterface(DESCRIPTOR);
                        writeLed(data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_closeLed /* 9 */:
                        data.enforceInterface(DESCRIPTOR);
                        closeLed(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setPelvadex /* 10 */:
                        data.enforceInterface(DESCRIPTOR);
                        setPelvadex(data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setHostapdoff /* 11 */:
                        data.enforceInterface(DESCRIPTOR);
                        setHostapdoff();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setHostapdon /* 12 */:
                        data.enforceInterface(DESCRIPTOR);
                        setHostapdon();
                        reply.writeNoException();
                        return true;
                    default:
                        // Leaves codes not listed here to Binder's default handling, which decides
                        // the return value for them.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // The descriptor query needs neither a token check nor an exception header; the
                // reply carries only the descriptor string.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Set-once: returns false and keeps the current fallback if one is already set or impl is
         * null; a first call with a non-null impl returns true, and any later call returns false.
         */
        public static boolean setDefaultImpl(IxtoolService impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        /**
         * Returns null until setDefaultImpl has succeeded, which is what makes every Proxy method
         * fall through to readException.
         */
        public static IxtoolService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation suited to the fallback role: void methods do nothing and return
     * normally, setEthon reports false, and asBinder returns null because no binder backs it.
     */
    class Default implements IxtoolService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // android.draronex.IxtoolService
        public void closeLed(String ledName) {
        }

        @Override // android.draronex.IxtoolService
        public void openLed(String ledName) {
        }

        @Override // android.draronex.IxtoolService
        public void reboot(String reason) {
        }

        @Override // android.draronex.IxtoolService
        public void setDoIPaddress(String ip, String netmask, String dns, String domain) {
        }

        @Override // android.draronex.IxtoolService
        public boolean setEthon(String iface) {
            // A false result here is indistinguishable from a server that reported false.
            return false;
        }

        @Override // android.draronex.IxtoolService
        public void setEthstate() {
        }

        @Override // android.draronex.IxtoolService
        public void setPelvadex(String ssid, String psk) {
        }

        @Override // android.draronex.IxtoolService
        public void setHostapdoff() {
        }

        @Override // android.draronex.IxtoolService
        public void setHostapdon() {
        }

        @Override // android.draronex.IxtoolService
        public void setIPaddress(String ip, String netmask, String dns, String domain, String iface) {
        }

        @Override // android.draronex.IxtoolService
        public void shutdown(boolean confirm, String reason, boolean wait) {
        }

        @Override // android.draronex.IxtoolService
        public void writeLed(int ledNumber, int value) {
        }
    }
}
