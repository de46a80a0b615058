/*
 * Binds a VDI serial number, connects to the device and tells registered listeners the result of
 * each attempt. Message 0 carries a serial, which is checked, handed to PelvadexController and,
 * when the connect succeeds, stored in device settings; message 1 starts a network task on a new
 * thread. onBindResult reconnects using the device's own serial and either reports a connection
 * from the cached address or asks BroadcastDiscovery to search. The listener list is guarded by
 * its own monitor and copied before callbacks run.
 */
package vdi;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.NetworkTaskRunnable;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.LoginState;

import appcontext.AppContextHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import pelvadex.PelvadexListener;
import pelvadex.DeviceInfo;
import pelvadex.PelvadexController;
import pelvadex.VdiListener;

public final class BoschVdiConnector extends WorkerMachine implements VdiListener {
    public BroadcastDiscovery discovery;
    public ArrayList listeners;
    public LoginState settings;

    public final void onBindResult() {
        String serialNo = com.draronex.diagnostic.common.DeviceUtils.getSerialNo(AppContextHolder.getContext());
        Log.d(className, "onBindResult:" + serialNo);
        // An empty or all-zero serial means no device is bound, so nothing is done.
        if (!"0000000000".equals(serialNo) && !TextUtils.isEmpty(serialNo)) {
            PelvadexController.getInstance().client.serialNo = serialNo;
            PelvadexController.getInstance().reconnect();
            DeviceInfo bocshResponse = this.settings.profile.getDeviceSettings().getBocshResponse();
            if (bocshResponse == null) {
                bocshResponse = new DeviceInfo();
            }
            // Reuse the cached address when it belongs to this serial number, otherwise search again
            if (TextUtils.isEmpty(bocshResponse.key) || !bocshResponse.key.equals(serialNo) || TextUtils.isEmpty(bocshResponse.value)) {
                this.discovery.scheduleDiscovery(1500);
                return;
            }
            PelvadexListener connectionListener = this.discovery.listener;
            // The listener is cast to DiagnosticAppManager, so any listener set on the discovery
            // must be of that type.
            if (connectionListener != null) {
                ((DiagnosticAppManager) connectionListener).setConnectionState(true);
            }
        }
    }

    @Override
    public final void processMessage(Message message) {
        int what = message.what;
        if (what == 0) {
            String serialNo = message.obj.toString();
            BindResult bindResult = new BindResult();
            // Accepts exactly ten characters of an optional sign followed by digits: "0123456789"
            // passes, "12345" fails on length. The all-zero serial passes but is reported as not
            // bound.
            if (!TextUtils.isEmpty(serialNo) && Pattern.compile("^[-\\+]?[\\d]*$").matcher(serialNo).matches() && serialNo.length() == 10) {
                bindResult.bound = !"0000000000".equals(serialNo);
                PelvadexController.getInstance().client.serialNo = serialNo;
                // Settings are written only when the connect succeeds; the bind result is reported
                // either way.
                if (PelvadexController.getInstance().connect(this)) {
                    if (!"0000000000".equals(serialNo)) {
                        DeviceInfo bocshResponse = this.settings.profile.getDeviceSettings().getBocshResponse();
                        if (bocshResponse == null) {
                            bocshResponse = new DeviceInfo();
                        }
                        // Keeps any cached address in value and sets key to the new serial, which
                        // onBindResult later needs to match before reusing that address.
                        bocshResponse.key = serialNo;
                        this.settings.profile.getDeviceSettings().setBocshResponse(bocshResponse);
                        this.settings.profile.saveDeviceSettings();
                    } else {
                        // The all-zero serial clears the cached device info.
                        this.settings.profile.getDeviceSettings().setBocshResponse(new DeviceInfo());
                        this.settings.profile.saveDeviceSettings();
                    }
                }
            } else {
                Log.e(this.className, "\u7a7a\u5e8f\u5217\u53f7\u7ed1\u5b9a\u5931\u8d25\uff0c\u7ed1\u5b9a\u5931\u8d25!!!");
            }
            // Listeners are told about invalid serials too, with bound false.
            notifyListeners(bindResult);
        } else if (what == 1) {
            Log.d(this.className, "\u5f00\u59cb\u521d\u59cb\u5316...");
            new Thread(new NetworkTaskRunnable(this, 3)).start();
        }
    }

    public BoschVdiConnector(LoginState loginState) {
        super("BoschVdi$1");
        this.settings = loginState;
        this.listeners = new ArrayList();
        this.discovery = new BroadcastDiscovery(loginState);
    }

    /**
     * Null listeners and duplicates are ignored.
     */
    public final void addListener(BindResultListener bindResultListener) {
        ArrayList arrayList = this.listeners;
        synchronized (arrayList) {
            if (bindResultListener != null) {
                if (!this.listeners.contains(bindResultListener)) {
                    this.listeners.add(bindResultListener);
                }
            }
        }
    }

    public final void notifyListeners(BindResult bindResult) {
        Iterator iterator;
        synchronized (this.listeners) {
            // Copied under the lock so callbacks run without holding it and may add listeners; a
            // throwing listener is skipped so the rest still run.
            iterator = new ArrayList(this.listeners).iterator();
        }
        while (iterator.hasNext()) {
            BindResultListener bindResultListener = (BindResultListener) iterator.next();
            try {
                bindResultListener.onResult(bindResult);
            } catch (Exception unused) {
            }
        }
    }
}
