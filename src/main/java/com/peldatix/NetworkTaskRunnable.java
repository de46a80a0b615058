/*
 * Runs one of four deferred actions chosen by type. 0 passes a JSON array to the plugin's input
 * handler, 1 packs and compresses logs, and 2 refreshes a selected data-stream fragment's visible
 * range. Any other value runs a hotspot check for the connector. The check counts the device's
 * network interfaces and acts only when there is more than one. It then compares the device serial
 * number with the key in the saved profile to choose between reconnecting with the serial and
 * connecting with the stored key.
 */
package com.peldatix;

import android.text.TextUtils;
import android.util.Log;

import appcontext.AppContextHolder;

import com.draronex.appcore.log.AppLogsCollector;

import app.datastream4.SelectedDataStreamFragment;
import pelvadex.DeviceInfo;
import pelvadex.PelvadexController;
import vdi.BoschVdiConnector;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;

public final class NetworkTaskRunnable implements Runnable {
    public final int type;
    public final Object target;

    public NetworkTaskRunnable(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {

        switch (type) {
            case 0: {
                DiagnosticApplicationPlugin.runDiagnosticInputEx((JSONArray) target);
                return;
            }
            case 1: {
                AppLogsCollector logsCollector = (AppLogsCollector) target;
                logsCollector.packAndCompressLogs();
                return;
            }
            case 2: {
                SelectedDataStreamFragment fragment3 = (SelectedDataStreamFragment) target;
                // Passes the full index range 0 to size−1; 10 items give 0 to 9, and an empty list
                // gives 0 and −1.
                fragment3.notifyVisibleRange(0, fragment3.items.size() - 1);
                return;
            }
            default: {
                BoschVdiConnector connector = (BoschVdiConnector) target;
                PelvadexController controller = PelvadexController.getInstance();
                // 多网口
                int count = 0;
                try {
                    Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                    List<NetworkInterface> list = Collections.list(enumeration);
                    count = list.size();
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }

                // 大于1个，检查热点
                if (count > 1) {
                    DeviceInfo info = connector.settings.profileStore.getProfile().getBocshResponse();
                    String ssid = com.draronex.diagnostic.common.DeviceUtils.getSerialNo(AppContextHolder.getContext());
                    // Taken when the serial is non-empty and the profile has no stored key or a
                    // matching one; for example, serial S1 with stored key S1 or with no key.
                    if (!TextUtils.isEmpty(ssid) && (info == null || TextUtils.isEmpty(info.key) || info.key.equals(ssid))) {
                        // 连接热点
                        controller.client.serialNo = ssid;
                        controller.reconnect();
                        controller.bindListener = connector;

                        // A new DeviceInfo keyed by the serial is saved, and discovery is
                        // scheduled after 300 ms, only when the stored entry is missing or lacks a
                        // key or value.
                        if (info == null || TextUtils.isEmpty(info.key) || TextUtils.isEmpty(info.value)) {
                            info = new DeviceInfo();
                            info.key = ssid;
                            connector.settings.profileStore.getProfile().setBocshResponse(info);
                            connector.settings.profileStore.save();

                            // 热点异步延迟连接
                            connector.discovery.scheduleDiscovery(300L);
                        }
                    } else if (info != null && !TextUtils.isEmpty(info.key)) {
                        // 打开热点
                        Log.d(connector.className, "虚拟热点序列号:" + ssid);
                        // Here the stored key is non-empty and the serial is empty or differs from
                        // it; the controller takes the stored key as its serial and connects with
                        // the connector as listener.
                        if (TextUtils.isEmpty(ssid) || !info.key.equals(ssid)) {
                            Log.d(connector.className, "打开虚拟热点....");
                            controller.client.serialNo = info.key;
                            PelvadexController.getInstance().connect(connector);
                        }
                    }
                }
            }
        }

    }
}
