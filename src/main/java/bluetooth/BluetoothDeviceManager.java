package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import com.draronex.diagnostic.common.BluetoothNameFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import message.channel.AddressFilter;

/**
 * Holds the currently connected device and static helpers over the default adapter.
 */
public final class BluetoothDeviceManager {

    public volatile boolean busy;
    public Context context;
    public static BluetoothDeviceManager instance;
    public BluetoothDevice device;

    public AdapterStateReceiver receiver;
    /** True while receiver is registered (RPCSystemService registers and unregisters it). */
    public boolean watching;

    public BluetoothDeviceManager(Context context) {
        this.context = context;
        this.device = null;
        this.busy = false;
        this.receiver = null;
    }

    /**
     * Lazy singleton. The context from the first call is kept for the life of the process, and
     * later contexts are ignored.
     */
    public static synchronized BluetoothDeviceManager getInstance(Context context) {
        if (BluetoothDeviceManager.instance == null) {
            BluetoothDeviceManager.instance = new BluetoothDeviceManager(context);
        }

        return BluetoothDeviceManager.instance;
    }

    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false both when the device has no adapter and when Bluetooth is off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
            // enable() only requests the change, so a false result here does not mean the request
            // failed. The adapter may still be turning on.
            return adapter.isEnabled();
        } else {
            return true;
        }
    }

    /**
     * Copies the bonded set into a new list that callers may modify. The order follows the set's
     * iteration.
     */
    public static synchronized ArrayList<BluetoothDevice> getBondedDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return new ArrayList<BluetoothDevice>();
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

        for (BluetoothDevice device : devices) {
            deviceList.add(device);
        }

        return deviceList;
    }

    /**
     * Returns the first bonded device the filter accepts. Returns null when there is no adapter,
     * no bonded device or no match. With several matches, the set's iteration order picks the
     * winner.
     */
    public static synchronized BluetoothDevice findBondedDevice(DeviceFilter deviceFilter) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.size() == 0) {
            return null;
        }

        BluetoothDevice found = null;
        for (BluetoothDevice device : devices) {
            if (deviceFilter.matches(device)) {
                // UUIDs are only logged for diagnostics. getUuids may return null when none are
                // cached.
                ParcelUuid[] ids = device.getUuids();
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        Log.d("BTManager", "bt device uuid-->" + ids[i].toString());
                    }
                } else {
                    Log.i("BTManager", "bt device no uuids found.");
                }

                found = device;
                break;
            }
        }
        return found;
    }

    public static BluetoothDevice findDeviceByPrefix(String prefix) {
        return findBondedDevice(new AddressFilter(prefix));
    }

    public static BluetoothDevice findDeviceByKeyword(String keyword) {
        return findBondedDevice(new BluetoothNameFilter(keyword));
    }

    public static BluetoothDevice getDeviceByAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * Synchronized so updates from the receiver and other callers set the field one at a time.
     */
    public synchronized void setConnectedDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Forgets the connected device, for a VCI connection that could not be made over it.
     */
    public static synchronized void reset() {
        if (BluetoothDeviceManager.instance != null) {
            BluetoothDeviceManager.instance.setConnectedDevice(null);
        }
    }

    // createBond is invoked reflectively
    public static void createBond(BluetoothDevice device) {
        String message = "";
        try {
            Method m = BluetoothDevice.class.getMethod("createBond");
            Boolean returnValue = (Boolean) m.invoke(device);
            return;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            message = "createBond: NoSuchMethodException";
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            message = "createBond: IllegalAccessException";
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            message = "createBond: InvocationTargetException";
        }

        Log.d("BTManager", message);
    }

    /**
     * Keeps device in step with adapter broadcasts. It is set on connect and cleared on
     * disconnect, adapter off or ACL disconnect.
     */
    public final class AdapterStateReceiver extends BroadcastReceiver {
        /**
         * 接收到广播时被调用
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A switch on a null action string throws NullPointerException.
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                    // A missing extra reads as 0, which equals STATE_DISCONNECTED and so clears
                    // the device.
                    int currConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    switch (currConnectionState) {
                        case BluetoothAdapter.STATE_CONNECTED: {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            BluetoothDeviceManager.this.setConnectedDevice(device);
                            break;
                        }
                        case BluetoothAdapter.STATE_DISCONNECTED: {
                            BluetoothDeviceManager.this.setConnectedDevice(null);
                            break;
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // Only STATE_OFF matters here. A missing extra reads as 0, which is not
                    // STATE_OFF.
                    int msg = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (msg) {
                        case BluetoothAdapter.STATE_OFF: {
                            BluetoothDeviceManager.this.setConnectedDevice(null);
                            break;
                        }
                    }
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDeviceManager.this.setConnectedDevice(null);
                    break;
                }
            }
        }
    }
}
