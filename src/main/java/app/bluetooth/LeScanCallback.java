/*
 * Receives results from the BLE scanner started by BlueClient.startScan and forwards each single
 * result with a named device to the ScanListener. BlueClient also calls listener.onScanFinished
 * directly when the scan stops or cannot start.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class LeScanCallback extends ScanCallback {

    public ScanListener listener;

    public LeScanCallback(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        BluetoothDevice device = result.getDevice();
        // Devices with a null or empty name are dropped, so only named devices reach
        // onDeviceFound.
        if (device == null ||TextUtils.isEmpty(device.getName()) ) {
            return;
        }

        result.getRssi();
        result.getScanRecord().getBytes();
        listener.onDeviceFound(device);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

}
