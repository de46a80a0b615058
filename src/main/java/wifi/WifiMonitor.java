/*
 * Holds the context, the Wi-Fi service, the scanner, and the callback plus timestamp that a
 * connection waiter reads, and maps rssi to a signal level.
 */
package wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiMonitor {
    public Context context;

    public WifiManager wifiManager; // wifi系统服务

    public WifiScanManager scanner;

    public Callback currentEntry = null;

    public long lastChangeTime = 0L;


    public WifiMonitor(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * -60 gives 2; exactly -50, -70 or -80, and 0 or above, give 0.
     */
    public static int signalLevel(int rssi)
    {
        if (rssi > -50 && rssi < 0) {
            return 3;
        } else if(rssi > -70 && rssi < -50){
            return 2;
        } else if(rssi > -80 && rssi < -70){
            return 1;
        } else {
            return 0;
        }
    }

    public interface Callback {
    }
}
