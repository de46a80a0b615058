/*
 * Fires after connect's timeout. If discovery has not produced both characteristics, it drops the
 * GATT link, resets state and reports a break; otherwise it clears manualDisconnect.
 */
package app.bluetooth;

public final class ConnectTimeoutTask implements Runnable {
    public ConnectTimeoutTask(BlueClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (!client.isConnected()) {
            if (client.adapter != null) {
                if (client.gatt != null) {
                    client.gatt.disconnect();

                    client.reset();
                }
            }

            BlueClient.reportConnectionBreak(client);
        } else {
            client.manualDisconnect = false;
        }
    }

    public final BlueClient client;
}
