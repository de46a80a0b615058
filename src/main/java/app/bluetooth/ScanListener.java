/*
 * BlueClient reports scans here: onDeviceFound for each named device, onScanFinished when a scan
 * ends or cannot start.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onDeviceFound(BluetoothDevice device);
    void onScanFinished();
}
