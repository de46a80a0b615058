/*
 * Turns Wi-Fi broadcasts into events for a WebView. The state receiver maps a Wi-Fi state change
 * to message 1 carrying the state, and a scan-results broadcast to message 2, and posts both to
 * the scan handler on the looper it was built with. Message 1 is sent on as a WIFI_STATE event.
 * Message 2 reads the scan results and saved configurations and builds one entry per scanned
 * network, using the saved config, or the live connection info when it matches. It then sends the
 * list as a WIFI_SCAN_RESULT event. The listener must be a JavascriptEventBridge, since both paths
 * cast it to one.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.JavascriptEvent;
import com.peldatix.JavascriptEventBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WifiScanManager {
    /**
     * Target of the receiver's posts; it must be set before the receiver gets a broadcast, as
     * onReceive uses it directly.
     */
    public ScanHandler handler;

    public HandlerThread handlerThread;

    public boolean scanning = false;

    public WifiStateReceiver receiver;

    public WifiManager wifiManager;

    /**
     * Also used as a JavascriptEventBridge; when null, the handler drops every message.
     */
    public Listener listener;

    public Context context;

    public WifiScanManager(Context context, WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.context = context;
    }

    public interface Listener {
    }

    public final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The literal is the value of WifiManager.WIFI_STATE_CHANGED_ACTION, and wifi_state
            // that of EXTRA_WIFI_STATE; a missing extra reads as 0.
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                int wifiState = intent.getIntExtra("wifi_state", 0);
                Message message = handler.obtainMessage(1);

                message.arg1 = wifiState;
                handler.sendMessage(message);

            }
            // The value of SCAN_RESULTS_AVAILABLE_ACTION; the message carries nothing, as the
            // handler fetches the results itself.
            if ("android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
                Message msg = handler.obtainMessage(2);
                handler.sendMessage(msg);
            }

        }
    }

    public final class ScanHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            WifiScanManager manager = WifiScanManager.this;
            WifiScanManager.Listener listener = manager.listener;
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    int wifiState = msg.arg1;
                    JavascriptEventBridge eventBridge = (JavascriptEventBridge) listener;
                    JavascriptEvent event = new JavascriptEvent<>();
                    event.setCode("WIFI_STATE");
                    event.setData(wifiState);
                    event.setFrom("WifiManager");
                    eventBridge.sendEventToWebView(event.toString());
                    return;
                case 2:
                    List<ScanResult> scanResults = manager.wifiManager.getScanResults();
                    ArrayList<WifiEntry> wifiEntries = new ArrayList<>();

                    // 설정된 Wi-Fi 목록을 가져온다.
                    List<WifiConfiguration> wifiConfigs = manager.wifiManager.getConfiguredNetworks();

                    // 스캔된 결과를 토대로 필터링을 하면서 리스트에 담는다.
                    for (ScanResult scanResult : scanResults) {
                        // 설정된 Wifi의 목록 가운데 SSID가 같은 원소가 있으면 설정된 Entry이다.
                        WifiConfiguration wifiConfig = null;
                        // Matching runs only for a non-empty scan SSID and a non-empty saved list;
                        // otherwise the network is treated as unsaved, and the first matching
                        // config wins.
                        if (!TextUtils.isEmpty(scanResult.SSID) && wifiConfigs != null && wifiConfigs.size() != 0) {
                            for (WifiConfiguration config : wifiConfigs) {
                                if (TextUtils.isEmpty(config.SSID)) {
                                    continue;
                                }
                                String configSsid = config.SSID;
                                // Saved SSIDs may be wrapped in double quotes, so a saved "Home"
                                // with quotes becomes Home before the comparison with the bare
                                // scan SSID.
                                if (configSsid.startsWith("\"")) {
                                    configSsid = configSsid.substring(1);
                                }
                                if (configSsid.endsWith("\"")) {
                                    configSsid = configSsid.substring(0, configSsid.length() - 1);
                                }
                                if (configSsid.equals(scanResult.SSID)) {
                                    wifiConfig = config;
                                    break;
                                }
                            }
                        }

                        WifiEntry entry;
                        // 필요한 정보를 추출한다.
                        if (wifiConfig != null) {
                            // 현재 연결된 Wi-Fi인 경우에만 연결 정보를 사용한다.
                            WifiInfo connectionInfo = manager.wifiManager.getConnectionInfo();
                            // Both SSIDs are compared as stored, quotes included, so the live info
                            // is used only when it belongs to this saved network.
                            if (!connectionInfo.getSSID().equals(wifiConfig.SSID)) {
                                connectionInfo = null;
                            }
                            if (connectionInfo == null) {
                                entry = new WifiEntry();
                                entry.setBssid(wifiConfig.BSSID);
                                entry.setConnected(false);
                                entry.setIp("");
                                entry.setLinkSpeed(0);
                                entry.setMac("");
                                entry.setNetworkId(wifiConfig.networkId);

                                // Starts at 2 for WPA-PSK; otherwise EAP or 802.1X gives 3, and a
                                // first WEP key gives 1, or none gives 0. For example, an EAP-only
                                // config yields 3 and an open one with no WEP key yields 0.
                                int securityType = 2;
                                if (!wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                                    securityType = !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                                            && !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
                                            ? wifiConfig.wepKeys[0] != null ? 1 : 0 : 3;
                                }
                                // Only secure or not survives; levels 1 to 3 all map to true.
                                entry.setSecurity(securityType > 0);

                                // The same quote stripping as in the match loop.
                                String configSsid = wifiConfig.SSID;
                                if (configSsid.startsWith("\"")) {
                                    configSsid = configSsid.substring(1);
                                }
                                if (configSsid.endsWith("\"")) {
                                    configSsid = configSsid.substring(0, configSsid.length() - 1);
                                }
                                entry.setSsid(configSsid);
                                // -1 yields level 3 here, but both rssi and level are replaced
                                // after the branch by the scan's level.
                                entry.setRssi(-1);
                                entry.setSignalLevel(WifiMonitor.signalLevel(entry.getRssi()));
                            } else {
                                Log.i("TAG", "buildWifiInformation: 555555");
                                entry = new WifiEntry();
                                entry.setBssid(connectionInfo.getBSSID());
                                entry.setConnected(true);
                                // The address arrives as an int with the first octet in the low
                                // byte: 0x0100A8C0 gives 192, 168 and 0, then 1 from the unsigned
                                // top shift, so 192.168.0.1.
                                int ipAddress = connectionInfo.getIpAddress();
                                String first = (ipAddress & 0xff) + ".";
                                String second = ((ipAddress >> 8) & 0xff) + ".";
                                String third = ((ipAddress >> 16) & 0xff) + ".";
                                entry.setIp(first + second + third + (ipAddress >>> 24));
                                entry.setLinkSpeed(connectionInfo.getLinkSpeed());
                                entry.setMac(connectionInfo.getMacAddress());
                                entry.setNetworkId(connectionInfo.getNetworkId());
                                // A connected saved network is always marked secure, whatever its
                                // key management.
                                entry.setSecurity(true);

                                // The connection info's SSID may also be quoted, so it is stripped
                                // the same way.
                                String ssid = connectionInfo.getSSID();
                                if (ssid.startsWith("\"")) {
                                    ssid = ssid.substring(1);
                                }
                                if (ssid.endsWith("\"")) {
                                    ssid = ssid.substring(0, ssid.length() - 1);
                                }
                                entry.setSsid(ssid);
                                // Like the level here, this rssi is overwritten after the branch
                                // by the scan's level.
                                entry.setRssi(connectionInfo.getRssi());
                                entry.setSignalLevel(WifiMonitor.signalLevel(entry.getRssi()));
                            }
                        } else {
                            entry = new WifiEntry();
                            entry.setBssid(scanResult.BSSID);
                            entry.setConnected(false);
                            entry.setIp("");
                            entry.setLinkSpeed(0);
                            entry.setMac("");
                            // Unsaved networks get network id -1.
                            entry.setNetworkId(-1);

                            String s = scanResult.capabilities;
                            int securityLevel = 0;

                            // Capabilities such as [WPA2-PSK-CCMP][ESS] contain WPA and give 2,
                            // [WEP][ESS] gives 1, and [ESS] or an empty string gives 0.
                            // Upper-casing with a fixed locale keeps the test independent of the
                            // device language.
                            if (!TextUtils.isEmpty(s)) {
                                /* Set Locale.ENGLISH */
                                String upperCase = s.toUpperCase(Locale.ENGLISH);
                                if (upperCase.contains("WPA")) {
                                    securityLevel = 2;
                                } else if (upperCase.contains("WEP")) {
                                    securityLevel = 1;
                                }
                            }
                            entry.setSecurity(securityLevel > 0);
                            entry.setSsid(scanResult.SSID);
                        }
                        // Every branch ends here, so the reported rssi and level always come from
                        // the scan result: a level of -65 gives signal level 2.
                        entry.setRssi(scanResult.level);
                        entry.setSignalLevel(WifiMonitor.signalLevel(entry.getRssi()));
                        wifiEntries.add(entry);
                    }
                    /* 전송 */
                    JavascriptEventBridge bridge = (JavascriptEventBridge) listener;
                    JavascriptEvent resultEvent = new JavascriptEvent<>();
                    resultEvent.setCode("WIFI_SCAN_RESULT");
                    resultEvent.setData(wifiEntries);
                    resultEvent.setFrom("WifiManager");
                    bridge.sendEventToWebView(resultEvent.toString());

                    wifiEntries.clear();
                    return;

                // Any other message code goes to the default Handler handling.
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * handleMessage runs on the thread of the looper given here.
         */
        public ScanHandler(Looper looper) {
            super(looper);
        }
    }
}
