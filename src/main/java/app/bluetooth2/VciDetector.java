/*
 * Chooses and opens the channel through which a VCI is reached, for the Bluetooth and serial-tty
 * kinds, and forgets a closed USB channel. The constructor sets the detect masks from the device
 * and the model profile. createBtChannel and createTtyChannel each build their channel once, reuse
 * it while it stays valid and open it on demand. onClosed informs the detect listeners and drops
 * the closed channel, so the next create call builds a fresh one.
 */
package app.bluetooth2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.vci.Channel;
import app.vci.ChannelListener;
import app.vci.ChannelSelector.ErrorInfo;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.VciPrefs;
import com.draronex.settings.ProfileManager;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

import java.util.ArrayList;

final public class VciDetector extends app.vci.VciDetector implements ChannelListener {
    public VciChannel legacyDevice;
    public ProfileManager settings;
    public BluetoothConnection bleDevice;
    public UsbVciChannel usbChannel;

    public VciDetector(Context context, ProfileManager settings) {
        super(context);
        this.settings = settings;
        boolean supportBle = Boolean.TRUE.equals(settings.getModelProfile().getBleVCI());
        // Devices that report VCI characters get no masks here. Others always get 32 and 2, get 8
        // unless the device mode is 3, and get 4 only on BLE models.
        if (!DeviceCompat.hasVciCharacters(context)) {
            addDetectMask(32);
            addDetectMask(2);
            if (DeviceCompat.getDeviceMode(context) != 3) {
                addDetectMask(8);
            }
            if (supportBle) {
                addDetectMask(4);
            }
        }
    }

    @Override
    public void onOpened(Channel channel) {
    }

    @Override
    public final void onClosed(Channel channel, ErrorInfo errorInfo) {
        int type = channel.type;

        // Listeners hear of the removal before the reference is dropped; one that throws is logged
        // and the others still run.
        synchronized (listenerLock) {
            for (@SuppressWarnings("unchecked") DetectListener listener : (ArrayList<DetectListener>) listeners) {
                try {
                    listener.onChannelRemoved(type, channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Each kind detaches this detector, so later events from the dropped channel no longer
        // reach it.
        if (channel instanceof BluetoothConnection) {
            channel.removeListener(this);
            bleDevice = null;
            onBtAclConnected();
        } else if (channel instanceof UsbVciChannel) {
            channel.removeListener(this);
            usbChannel = null;
        } else if (channel instanceof VciChannel) {
            // legacyDevice is cleared, so createTtyChannel builds a fresh channel.
            channel.removeListener(this);
            legacyDevice = null;
        }
    }

    @Override
    public final Channel createBtChannel() {
        // On the first call, no address means null. Otherwise a channel is built, and
        // BluetoothComm is told whether the model is BLE, with a missing setting counting as
        // false.
        if (bleDevice == null) {
            String addr = ConnectionParameters.getBluetoothAddress(settings);
            if (TextUtils.isEmpty(addr)) {
                return null;
            }

            bleDevice = new BluetoothConnection(context, addr);
            Boolean supportBle = settings.getModelProfile().getBleVCI();
            BluetoothComm.supportBle(supportBle == null ? false : supportBle);
            bleDevice.addListener(this);
        } else {
            String addr = ConnectionParameters.getBluetoothAddress(settings);
            // An empty address here leaves the current channel unchanged.
            if (!TextUtils.isEmpty(addr)) {
                try {
                    // A changed MAC replaces an open channel outright but only relabels a closed
                    // one.
                    if (!addr.equals(bleDevice.label)) {//改变蓝牙MAC后
                        if (bleDevice.isOpen()) {
                            bleDevice.close();
                            bleDevice = null;
                            bleDevice = new BluetoothConnection(context, addr);
                            bleDevice.addListener(this);
                        } else {
                            bleDevice.label = addr;
                        }
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }
        }
        if (bleDevice == null) {
            return null;
        } else {
            // An open channel is returned as is; otherwise open decides. A failed open returns
            // null, and the channel is kept for the next try.
            if (bleDevice.isOpen()) {
                return bleDevice;
            } else {
                if (bleDevice.open()) {
                    return bleDevice;
                }
            }
        }
        return null;
    }

    @Override
    public final Channel createTtyChannel() {
        if (legacyDevice == null) {
            // A custom port set in the model profile takes precedence over the path derived from
            // the device.
            String p = settings.getModelProfile().getCustomSerialPort();
            if (TextUtils.isEmpty(p)) {
                p = ConnectionParameters.getSerialPortPath(context);
                if (TextUtils.isEmpty(p)) {
                    return null;
                }
            }
            Log.d("LegacyVCIDetector", ">>>>>>>>>>doTtyDetect:" + p);

            if (TextUtils.isEmpty(p)) {
                return null;
            }

            legacyDevice = new VciChannel(context);
            legacyDevice.label = p;

            // The stored SupportRebootVci preference overrides the model's value, which serves
            // only as its default. When the model has no value, the channel's supportReboot is
            // left as it is.
            Boolean supportReboot = settings.loadProfile(false).getModelProfile().getSupportRebootVic();
            if (supportReboot != null) {
                VciPrefs prefs = VciPrefs.getInstance();
                boolean defaultValue = supportReboot;
                Boolean b = prefs.context.getSharedPreferences(prefs.prefsName, Context.MODE_PRIVATE).getBoolean("SupportRebootVci", defaultValue);
                if (b != null)
                    legacyDevice.supportReboot = b;
            }

            legacyDevice.vciIntegrated = settings.loadProfile(false).getModelProfile().getVciIntegrated();
            legacyDevice.addListener(this);
        }
        // A channel that is already open is probed again with detectVci after MyExport.setComm(1).
        // A freshly opened one is returned without that probe.
        if (legacyDevice.isOpen()) {
            MyExport.setComm(1);
            if (legacyDevice.detectVci()) {
                return legacyDevice;
            }
        } else {
            if (legacyDevice.open()) {
                return legacyDevice;
            }
        }
        // Returns null when the probe or the open fails; legacyDevice is kept in either case.
        return null;
    }
}
