package bluetooth;

import android.bluetooth.BluetoothDevice;

public interface DeviceFilter {
    /**
     * Returns true when a scanned device should be reported.
     */
    boolean matches(BluetoothDevice scannedDevice);
}
