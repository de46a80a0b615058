/*
 * Declares what a Bluetooth link subclass must supply: connecting by address, reconnecting,
 * status, raw reads and writes, and a connect callback.
 */
package app.comm;

import com.peldatix.ConnectCallback;

/**
 * One Bluetooth link to the VCI (BleChannel, RfcommChannel), as BluetoothComm drives it.
 */
public abstract class CommClient {

    public abstract boolean connect(String address);

    public abstract boolean disconnect();

    public abstract boolean reconnect();

    public abstract boolean isConnected();

    public abstract String getAddress();

    public abstract int read(byte[] buffer, int cb);

    public abstract byte[] receive();

    public abstract boolean write(byte[] buffer);

    public abstract void setConnectCallback(ConnectCallback callback);

    /**
     * This is an alias for setConnectCallback, so subclasses implement only the abstract method.
     */
    public final void setCallback(ConnectCallback callback) {
        setConnectCallback(callback);
    }

    /**
     * This is an alias that returns whatever the subclass's receive yields.
     */
    public final byte[] readPacket() {
        return receive();
    }
}
