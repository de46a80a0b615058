/*
 * Finds the VDI device's address on the local network by UDP broadcast, on its worker thread. Each
 * message 0 sends the searcher's JSON request to the broadcast address of each interface, waits up
 * to 2 s for one reply, and records the replying host as the value of PelvadexController's device
 * info. On success the info is saved to device settings and the listener is marked connected; on
 * failure another round is scheduled after 300 ms, so rounds repeat until an address is found.
 * scheduleDiscovery is the entry point and starts the worker on first use.
 */
package vdi;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.LoginState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import pelvadex.BroadcastSearcher;
import pelvadex.PelvadexListener;
import pelvadex.DeviceInfo;
import pelvadex.PelvadexController;

public final class BroadcastDiscovery extends WorkerMachine {
    /**
     * Set by outside code; when non-null it must be a DiagnosticAppManager, because both this
     * class and the connector cast it to one.
     */
    public PelvadexListener listener = null;
    public LoginState settings;

    @Override
    public final void processMessage(Message message) {
        if (message.what == 0) {
            PelvadexController instance = PelvadexController.getInstance();
            Objects.requireNonNull(instance);
            Log.e("SocketService", "\u5f00\u59cb\u53d1\u9001\u5e7f\u64ad...");
            BroadcastSearcher broadcastSearcher = instance.searcher;
            DeviceInfo deviceInfo;
            // The searcher's lock is held for the whole send, receive and close, so the shared
            // socket is not used by two rounds at once.
            synchronized (broadcastSearcher) {
                deviceInfo = null;
                try {
                    // A new socket is needed each round, because the previous one is closed at the
                    // end of the round.
                    if (broadcastSearcher.socket == null || broadcastSearcher.socket.isClosed()) {
                        broadcastSearcher.socket = new DatagramSocket();
                    }
                    // Send the request to the broadcast address of every network interface; where the setting
                    // fixed.hosts.target points the servers at this machine (runs and tests), only loopback's
                    byte[] bytes = JSON.toJSONString(broadcastSearcher.request).getBytes();
                    Enumeration<NetworkInterface> networkInterfaces = System.getProperty("fixed.hosts.target") == null
                            ? NetworkInterface.getNetworkInterfaces() : java.util.Collections.enumeration(
                            java.util.Collections.singletonList(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())));
                    while (networkInterfaces.hasMoreElements()) {
                        List<InterfaceAddress> interfaceAddresses = networkInterfaces.nextElement().getInterfaceAddresses();
                        if (interfaceAddresses != null && interfaceAddresses.size() > 0) {
                            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                                InetAddress broadcast = interfaceAddress.getBroadcast();
                                // Addresses with no broadcast address, such as IPv6 ones, are
                                // skipped.
                                if (broadcast != null) {
                                    broadcastSearcher.socket.send(new DatagramPacket(bytes, bytes.length, broadcast, broadcastSearcher.port));
                                }
                            }
                        }
                    }
                    // Only the first reply is read, and anything past 1024 bytes is cut off.
                    byte[] buffer = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, 1024);
                    Calendar.getInstance().getTimeInMillis();
                    // After 2 s, receive throws SocketTimeoutException, which is caught below and
                    // leaves deviceInfo null.
                    broadcastSearcher.socket.setSoTimeout(2000);
                    broadcastSearcher.socket.receive(datagramPacket);
                    String response = new String(buffer, 0, datagramPacket.getLength());
                    Log.e("socket", "\u6210\u529f\u83b7\u53d6vdi\u5730\u5740:\n" + datagramPacket.getAddress().getHostAddress());
                    Log.e("socket", "\u63a5\u6536\u4fe1\u606f\u660e\u7ec6:\n" + response);
                    deviceInfo = JSON.parseObject(response, DeviceInfo.class);
                    // The address comes from the packet's sender and overrides any value in the
                    // JSON.
                    deviceInfo.value = datagramPacket.getAddress().getHostAddress();
                    Log.e("socket", "\u7ed3\u675f\u63a5\u6536\u4fe1\u606f...");
                } catch (Exception e) {
                    Log.e("socket", "\u5e7f\u64ad\u6d88\u606f\u5f02\u5e38:\n" + e.toString());
                }
                try {
                    // Closed after every round, whether it succeeded or failed.
                    DatagramSocket datagramSocket = broadcastSearcher.socket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                } catch (Exception unused2) {
                }
            }
            instance.info = deviceInfo;
            DeviceInfo deviceInfo2 = instance.info;
            if (deviceInfo2 == null || TextUtils.isEmpty(deviceInfo2.value)) {
                Log.e("SocketService", "\u83b7\u53d6ip\u5730\u5740\u5931\u8d25\u901a\u8baf\u5931\u8d25");
            } else {
                Log.d("SocketService", "\u83b7\u53d6ip\u5730\u5740\u6210\u529f:" + instance.info.value);
            }
            DeviceInfo deviceInfo3 = instance.info;
            if (deviceInfo3 == null || TextUtils.isEmpty(deviceInfo3.value)) {
                // No address yet, so retry shortly; settings and connection state stay as they
                // were.
                scheduleDiscovery(300);
                return;
            }
            // Saving lets onBindResult reuse this address later without broadcasting.
            this.settings.profile.getDeviceSettings().setBocshResponse(deviceInfo3);
            this.settings.profile.saveDeviceSettings();
            Log.d("BoschVdiConnect", "\u83b7\u53d6ip\u5730\u5740\u6210\u529f.....");
            PelvadexListener connectionListener = this.listener;
            if (connectionListener != null) {
                ((DiagnosticAppManager) connectionListener).setConnectionState(true);
            }
        }
    }

    /**
     * Starts the worker if needed and posts a discovery message after the given delay; each call
     * queues its own round.
     */
    public final void scheduleDiscovery(long delayMillis) {
        if (!isStarted()) {
            startAndReport();
        }
        Handler handlerOrNull = getHandlerOrNull();
        handlerOrNull.sendMessageDelayed(handlerOrNull.obtainMessage(0), delayMillis);
    }

    public BroadcastDiscovery(LoginState loginState) {
        this.settings = loginState;
    }
}
