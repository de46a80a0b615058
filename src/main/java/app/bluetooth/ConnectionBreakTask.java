/*
 * Runs on the main thread through reportConnectionBreak and reports a failed result, with an
 * IOException "connection break", to BluetoothComm.onConnectResult when a session is set.
 */
package app.bluetooth;

import com.ralmezo.platform.BluetoothComm;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionBreakTask implements Runnable {
    public ConnectionBreakTask(BlueClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.channel.session != null) {
            BluetoothComm.onConnectResult((AtomicBoolean) client.channel.session.plugin, false, new IOException("connection break"));
        }
    }

    public final BlueClient client;
}
