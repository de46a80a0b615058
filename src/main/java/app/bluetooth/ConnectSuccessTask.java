/*
 * Posted on the main thread after notifications are enabled, it reports success to
 * BluetoothComm.onConnectResult with the session's plugin; nothing happens when no session is set.
 */
package app.bluetooth;

import com.ralmezo.platform.BluetoothComm;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectSuccessTask implements Runnable {
    public ConnectSuccessTask(BlueClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.channel.session != null) {
            BluetoothComm.onConnectResult((AtomicBoolean) client.channel.session.plugin, true, null);
        }
    }

    public final BlueClient client;
}
