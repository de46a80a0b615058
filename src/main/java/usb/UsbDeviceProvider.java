/*
 * Watches USB devices on a WorkerMachine and reports when allowed devices attach or detach.
 * Devices are matched by a lowercase hex id "vendor:product" built with %04x, so vendor 4660 and
 * product 22136 give "1234:5678". Starting registers a receiver for the permission, attach and
 * detach broadcasts and then looks for a device that is already connected. Broadcasts and that
 * first lookup both become handler messages, what 100 for attached and 101 for detached, which
 * processMessage applies to the devices map and the listener.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.common.WorkerMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbDeviceProvider extends WorkerMachine {
    /**
     * Id strings from addAllowedDevice; if this list is empty when the provider starts,
     * onStartChecked does nothing.
     */
    public ArrayList allowedIds;
    public Context context;
    public UsbDeviceListener listener;
    public UsbReceiver receiver;
    public UsbManager usbManager;
    /**
     * Attached devices keyed by their hex id; only processMessage adds or removes entries.
     */
    public ConcurrentHashMap<String, UsbDevice> devices;

    public UsbDeviceProvider(Context context) {
        super("UsbProvider$" + new Random().nextInt(1000));
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService("usb");
        this.devices = new ConcurrentHashMap<>();
        this.allowedIds = new ArrayList();
    }

    @Override // com.draronex.diagnostic.common.WorkerMachine
    public final void onStartChecked() throws Exception {
        // With no allowed ids the start ends here: no receiver is registered and
        // super.onStartChecked is not called. receiver stays null, which onStopChecked checks
        // before unregistering.
        if (this.allowedIds.size() == 0) {
            return;
        }
        this.receiver = new UsbReceiver();
        IntentFilter iFilter = new IntentFilter("com.peldatix.usb.USB_PERMISSION");
        iFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        iFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        this.context.registerReceiver(this.receiver, iFilter);
        Log.d("UsbDeviceProvider", "usb device provider started.");
        super.onStartChecked();
        // Picks up a device that was plugged in before the receiver was registered, since no
        // attach broadcast will arrive for it.
        attachFirstDevice();
    }

    @Override // com.draronex.diagnostic.common.WorkerMachine
    public final void processMessage(Message msg) {
        // msg.obj is cast before the switch, so every message sent to this handler must carry a
        // UsbDevice.
        UsbDevice device = (UsbDevice) msg.obj;
        switch (msg.what) {
            case 100:
                String deviceid = String.format(Locale.ENGLISH, "%04x:%04x", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId()));
                // If the id is already present, the first device is kept; the listener is told of
                // the attach either way.
                if (!this.devices.containsKey(deviceid)) {
                    this.devices.put(deviceid, device);
                }
                if (this.listener != null) {
                    this.listener.onDeviceAttached(this, device);
                    return;
                }
                return;
            case 101:
                String deviceid2 = String.format(Locale.ENGLISH, "%04x:%04x", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId()));
                if (this.devices.containsKey(deviceid2)) {
                    this.devices.remove(deviceid2);
                }
                if (this.listener != null) {
                    this.listener.onDeviceDetached(this, device);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Adds an id once and returns this for chaining. Ids added after start still count in
     * isAllowedDevice, but whether the receiver is registered depends only on the list's size at
     * start.
     */
    public final UsbDeviceProvider addAllowedDevice(int vendorId, int productId) {
        String id = String.format(Locale.ENGLISH, "%04x:%04x", Integer.valueOf(vendorId), Integer.valueOf(productId));
        if (!this.allowedIds.contains(id)) {
            this.allowedIds.add(id);
        }
        return this;
    }

    @Override // com.draronex.diagnostic.common.WorkerMachine
    public final void onStopChecked() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }
        super.onStopChecked();
        Log.d("UsbDeviceProvider", "usb device provider stopped.");
    }

    /**
     * Returns the first allowed device in the system list, or null. The list is a HashMap, so when
     * several allowed devices are connected, which one is found first is not defined.
     */
    public final UsbDevice findDevice() {
        UsbDevice device;
        HashMap<String, UsbDevice> devices = this.usbManager.getDeviceList();
        if (devices == null || devices.size() == 0) {
            return null;
        }
        Iterator<String> it = devices.keySet().iterator();
        while (true) {
            if (it.hasNext()) {
                String key = it.next();
                device = devices.get(key);
                if (device != null && isAllowedDevice(device)) {
                    break;
                }
            } else {
                device = null;
                break;
            }
        }
        if (device == null) {
            return null;
        }
        return device;
    }

    public final boolean isAllowedDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        // Any device with vendor 10473 is accepted whatever its product id, without checking
        // allowedIds.
        if (device.getVendorId() == 10473) {
            return true;
        }
        String deviceid = String.format(Locale.ENGLISH, "%04x:%04x", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId()));
        return this.allowedIds.contains(deviceid);
    }

    /**
     * Returns true whenever an allowed device is found. With permission it posts what 100
     * directly. Without permission it only requests it, and the result comes back later through
     * the permission broadcast.
     */
    public final boolean attachFirstDevice() {
        UsbDevice usbDevice = findDevice();
        if (usbDevice == null) {
            return false;
        }
        Log.d("UsbDeviceProvider", "usb device attached.");
        if (this.usbManager.hasPermission(usbDevice)) {
            Log.d("UsbDeviceProvider", "usb device has Permission............");
            try {
                Message msg = getHandler().obtainMessage();
                msg.obj = usbDevice;
                msg.what = 100;
                getHandler().sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("UsbDeviceProvider", "usb device request Permission............");
            // The PendingIntent broadcasts the same action the receiver's filter listens for,
            // which is how the user's answer reaches onReceive.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.peldatix.usb.USB_PERMISSION"), 0);
            this.usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
        return true;
    }

    public final class UsbReceiver extends BroadcastReceiver {
        public UsbDeviceProvider provider = UsbDeviceProvider.this;

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
            boolean permission = false;
            Message handlerMessage = null;
            try {
                Log.d("UsbDeviceProvider", "action:" + action);
                // A null or disallowed device leaves handlerMessage null, so the broadcast is
                // dropped below.
                if (!this.provider.isAllowedDevice(device)) {
                    Log.d("UsbDeviceProvider", "设备不符合规则........");
                } else {
                    handlerMessage = this.provider.getHandler().obtainMessage();
                    handlerMessage.obj = device;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (handlerMessage == null) {
                return;
            }
            if (action.equals("com.peldatix.usb.USB_PERMISSION")) {
                Log.d("UsbDeviceProvider", "usb device permission.");
                if (intent.getBooleanExtra("permission", false)) {
                    permission = true;
                }
                // A denied request is sent as 101, so the listener treats it like a detach.
                if (!permission) {
                    handlerMessage.what = 101;
                } else {
                    handlerMessage.what = 100;
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                Log.d("UsbDeviceProvider", "usb device attached.");
                if (this.provider.usbManager.hasPermission(device)) {
                    Log.d("UsbDeviceProvider", "    usb device has permission.");
                    handlerMessage.what = 100;
                } else {
                    Log.d("UsbDeviceProvider", "    usb device request permission...");
                    UsbDeviceProvider provider = this.provider;
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(provider.context, 0, new Intent("com.peldatix.usb.USB_PERMISSION"), 0);
                    provider.usbManager.requestPermission(device, mPermissionIntent);
                    // Nothing is posted yet; the permission broadcast that answers this request
                    // will supply the attach.
                    handlerMessage.what = -1;
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                Log.d("UsbDeviceProvider", "usb device detached.");
                handlerMessage.what = 101;
            } else {
                handlerMessage.what = -1;
            }
            // Only 100 and 101 are sent; with -1 the obtained message is discarded.
            if (handlerMessage.what < 100) {
                return;
            }
            try {
                this.provider.getHandler().sendMessage(handlerMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both callbacks are called from processMessage after the devices map has been updated.
     */
    public interface UsbDeviceListener {
        void onDeviceDetached(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice);

        void onDeviceAttached(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice);
    }
}
