/*
 * Serializable snapshot of one scanned Wi-Fi network, filled through its setters by the scan
 * handler and sent in the scan-result event. It carries identity (SSID, BSSID, network id), link
 * details that are filled only for the connected network, and signal data: rssi and the 0 to 3
 * level derived from it.
 */
package wifi;

import java.io.Serializable;

public final class WifiEntry implements Serializable {
    public String ssid;

    public String bssid;

    public String mac;

    public String ip;

    public int rssi;

    public int signalLevel;

    public boolean security;

    public boolean connected;

    public int linkSpeed;

    /**
     * -1 for networks with no saved configuration.
     */
    public int networkId;

    public final int getRssi() {
        return rssi;
    }

    public final void setBssid(String bssid_param) {
        bssid = bssid_param;
    }

    public final void setConnected(boolean connected_param) {
        connected = connected_param;
    }

    public final void setIp(String ip_param) {
        ip = ip_param;
    }

    public final void setLinkSpeed(int linkSpeed_param) {
        linkSpeed = linkSpeed_param;
    }

    public final void setMac(String mac_param) {
        mac = mac_param;
    }

    public final void setNetworkId(int networkId_param) {
        networkId = networkId_param;
    }

    public final void setRssi(int rssi_param) {
        rssi = rssi_param;
    }

    public final void setSecurity(boolean security_param) {
        security = security_param;
    }

    public final void setSignalLevel(int signalLevel_param) {
        signalLevel = signalLevel_param;
    }

    public final void setSsid(String ssid_param) {
        ssid = ssid_param;
    }
}
