/*
 * Waits for Wi-Fi to connect and reports the outcome once. After a 2 s pause it polls the Wi-Fi
 * network info in a loop. It ends with state 2 as soon as Wi-Fi is available and connected, or
 * with state 4 once more than 10 s have passed since the monitor's last change time. The result
 * goes to the monitor's current callback, read when the loop ends.
 */
package wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldatix.DiagnosticApplicationPlugin;

public final class ConnectionWaiter implements Runnable {
    public final WifiMonitor monitor;

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        WifiMonitor.Callback callback;
        int state;
        // Visit ConnectivityManager

        while (true) {
            ConnectivityManager connectivityManager = (ConnectivityManager) monitor.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // wifi
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean wifiConnected = (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() &&
                    wifiNetworkInfo.isConnected());

            if (wifiConnected) {
                callback = monitor.currentEntry;
                state = 2;
                break;
            }

            // 마지막 변경 후 10초가 지나면 시간 초과로 알린다.
            long currentTimeMillis = System.currentTimeMillis();
            // A gap of 10001 ms reports state 4; exactly 10000 ms keeps waiting.
            if (currentTimeMillis - monitor.lastChangeTime > 10000L) {
                callback = monitor.currentEntry;
                state = 4;
                break;
            }

        }
        ((DiagnosticApplicationPlugin.WifiConnectCallback) callback).onResult(state);
    }

    public ConnectionWaiter(WifiMonitor monitor) {
        this.monitor = monitor;
    }
}
