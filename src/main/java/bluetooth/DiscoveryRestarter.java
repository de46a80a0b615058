package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public final class DiscoveryRestarter implements Runnable {
    public final BluetoothScanner scanner;

    public DiscoveryRestarter(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        Log.d("d", "restart discovery");
        // Stops rescheduling itself once scanning is false. Otherwise it restarts discovery and
        // runs again 12000 ms (12 s) later.
        if (scanner.scanning) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            adapter.startDiscovery();
            scanner.handler.postDelayed(this, 12000L);
        }
    }
}
