package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.peldatix.JavascriptEvent;
import com.peldatix.JavascriptEventBridge;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Classic discovery that reports unbonded devices accepted by a filter. Broadcasts are forwarded
 * to a private HandlerThread, where the listener is called.
 */
public final class BluetoothScanner {
    private static final int MSG_DEVICE_FOUND = 0;
    private static final int MSG_BOND_STATE = 1;
    private static final int MSG_BT_STATE = 2;

    public Context context;
    /**
     * Addresses seen in the current scan. Each device is filtered and reported at most once per
     * scan, even if the filter rejected it.
     */
    public final HashSet foundAddresses = new HashSet();
    public boolean receiverRegistered = false;
    public boolean scanning = false;
    public ScanHandler handler;
    public HandlerThread handlerThread;
    public ScanResultListener resultListener;
    public DeviceFilter deviceFilter;
    public DiscoveryRestarter restartTask;
    public ScanReceiver receiver;

    public BluetoothScanner(Context context) {
        this.context = context;
    }

    public synchronized void startScan(DeviceFilter deviceFilter) {
        // A start while already scanning is ignored, along with its new filter.
        if (scanning) {
            return;
        }
        this.deviceFilter = deviceFilter;
        // Cleared before the adapter check, so even a start that fails without an adapter forgets
        // earlier results.
        foundAddresses.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        // The thread and handler are created lazily and torn down by stopScan, so each scan after
        // a stop gets a fresh thread.
        if (this.handler == null) {
            this.handlerThread = new HandlerThread("BluetoothScanner");
            this.handlerThread.start();
            this.handler = new ScanHandler(this.handlerThread.getLooper(), this);
        }
        registerReceiver();
        scanning = true;
        Log.d("d", "scan device");
        // Cancel first so any discovery already running is replaced by a fresh one.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
        if (this.restartTask == null) {
            this.restartTask = new DiscoveryRestarter(this);
        }
        // DiscoveryRestarter keeps discovery going by restarting it every 12000 ms until stopScan.
        handler.postDelayed(this.restartTask, 12000L);
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        // Cleared before callbacks are removed, so a restart task that still runs will not
        // reschedule itself.
        scanning = false;
        if (this.handler != null) {
            if (restartTask != null) {
                handler.removeCallbacks(restartTask);
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
            receiverRegistered = false;
        }

        if (this.handlerThread != null) {
            // The receiver is unregistered above before the handler is nulled, because onReceive
            // dereferences handler.
            this.handlerThread.quitSafely();
            this.handlerThread = null;
        }
        this.handler = null;
        Log.d("d", "stop scan");
    }

    /**
     * Listens for adapter state, found devices and bond changes. Registers only once until
     * stopScan clears the flag.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (!receiverRegistered) {
            this.receiver = new ScanReceiver();
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the scanner reachable.
     */
    public static final class ScanHandler extends Handler {
        public final WeakReference<BluetoothScanner> scannerRef;

        public ScanHandler(Looper looper, BluetoothScanner scanner) {
            super(looper);
            this.scannerRef = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothScanner scanner = scannerRef.get();
            if (scanner == null) {
                return;
            }

            ScanResultListener listener = scanner.resultListener;
            // Without a listener, results are dropped rather than queued.
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case BluetoothScanner.MSG_DEVICE_FOUND: {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    JavascriptEventBridge eventBridge = (JavascriptEventBridge) listener;
                    JavascriptEvent<JavascriptEvent.BluetoothDeviceScanResult> result = new JavascriptEvent<>();
                    JavascriptEvent.BluetoothDeviceScanResult deviceScanResult = new JavascriptEvent.BluetoothDeviceScanResult();
                    deviceScanResult.setName(bluetoothDevice.getName());
                    deviceScanResult.setMac(bluetoothDevice.getAddress());
                    // errorCode 0 marks a found device. The adapter-off event below uses 1 with an
                    // empty name and MAC.
                    deviceScanResult.errorCode = 0;
                    result.setData(deviceScanResult);
                    result.setCode("BLUETOOTH_DEVICE");
                    result.setFrom("startScanBluetoothDevices");

                    eventBridge.sendEventToWebView(result.toString());
                    break;
                }
                case BluetoothScanner.MSG_BOND_STATE: {
                    ((JavascriptEventBridge) listener).sendBluetoothBindResult(msg.arg1 == BluetoothDevice.BOND_BONDED);
                    break;
                }
                case BluetoothScanner.MSG_BT_STATE: {
                    if (msg.arg1 == BluetoothAdapter.STATE_OFF) {
                        JavascriptEventBridge eventBridge = (JavascriptEventBridge) listener;
                        JavascriptEvent<JavascriptEvent.BluetoothDeviceScanResult> result = new JavascriptEvent<>();
                        JavascriptEvent.BluetoothDeviceScanResult deviceScanResult = new JavascriptEvent.BluetoothDeviceScanResult();
                        deviceScanResult.setName("");
                        deviceScanResult.setMac("");
                        deviceScanResult.errorCode = 1;
                        result.setData(deviceScanResult);
                        result.setCode("BLUETOOTH_DEVICE");
                        result.setFrom("startScanBluetoothDevices");
                        eventBridge.sendEventToWebView(result.toString());
                        // The adapter being turned off ends the scan. stopScan runs on this
                        // handler's own thread and quits it safely.
                        scanner.stopScan();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public final class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg = null;
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Duplicates are dropped by address before the filter runs.
                if (device == null || foundAddresses.contains(device.getAddress())) {
                    return;
                }
                foundAddresses.add(device.getAddress());

                // A null filter rejects every device.
                if (deviceFilter == null || !deviceFilter.matches(device)) {
                    return;
                }

                Log.d("d", "found bluetooth device with prefix match: " + device.getAddress() + " " + device.getName());
                // Only devices with no bond are reported. Bonding or bonded devices are skipped.
                boolean unbound = device.getBondState() == BluetoothDevice.BOND_NONE;
                if (!unbound) {
                    Log.w("d", "device [" + device.getName() + " " + device.getAddress() + "] is already bonded");
                    return;
                }

                msg = handler.obtainMessage(MSG_DEVICE_FOUND);
                msg.obj = device;
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // BOND_BONDING is ignored. A missing extra counts as BOND_NONE and is reported as
                // a failed bond.
                if (state != BluetoothDevice.BOND_BONDED && state != BluetoothDevice.BOND_NONE) {
                    return;
                }

                msg = handler.obtainMessage(MSG_BOND_STATE);
                msg.arg1 = state;

                Log.d("d", (state == BluetoothDevice.BOND_BONDED ? "device bound success " : "device bound fail ") + device.getAddress());
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default -1 matches no state, so a missing extra is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d("d", "bluetooth disabled");
                    msg = handler.obtainMessage(MSG_BT_STATE);
                    msg.arg1 = BluetoothAdapter.STATE_OFF;
                } else {
                    return;
                }
            } else {
                return;
            }

            // Reached only with msg set, because every other path returns early.
            handler.sendMessage(msg);
        }
    }

    public interface ScanResultListener {
    }
}
