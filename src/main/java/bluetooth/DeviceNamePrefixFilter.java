package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class DeviceNamePrefixFilter implements DeviceFilter {
    public final String[] prefixes;

    public DeviceNamePrefixFilter(String[] prefixes) {
        this.prefixes = prefixes;

        StringBuilder builder = new StringBuilder("[");
        for (String prefix : prefixes) {
            builder.append(prefix).append(" ");
        }
        Log.d("a", "scan name prefixes: " + builder.append("]"));
    }

    @Override
    public boolean matches(BluetoothDevice scannedDevice) {
        // A device with a null or empty name never matches, not even an empty prefix.
        if (TextUtils.isEmpty(scannedDevice.getName())) {
            return false;
        }

        Log.d("a", "device found: " + scannedDevice.getName());

        for (String prefix : prefixes) {
            // Case-insensitive prefix test with fixed English lowercasing, so "ABC-12" matches
            // prefix "abc". An empty prefix matches every named device.
            if (scannedDevice.getName().toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }

        return false;
    }
}
