/*
 * Works out the two addresses a VCI channel is opened with. The first is a serial-port string
 * chosen from the device mode and device profile. The second is a Bluetooth MAC taken from the
 * user profile's remembered devices and checked against what BluetoothDeviceManager reports.
 * VciDetector uses the first for its tty channel and the second for its Bluetooth channel, and
 * each method returns null when no address fits.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import bluetooth.BluetoothDeviceManager;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

final public class ConnectionParameters {
    /**
     * Mode 3 never gets a path. In any other mode, profiles 6 and 7 each get their own port,
     * profiles 1, 2, 3 and 5 share a third, and any other profile gives null; for example, mode 0
     * with profile 5 yields "/dev/ttyS3|NONE".
     */
    public static String getSerialPortPath(Context context) {
        int type;
        String p = null;
        type = DeviceCompat.getDeviceMode(context);
        int vciType = DeviceCompat.getDeviceProfile(context);
        if (type != 3) {
            if (vciType == 6) {
                p = "/dev/ttyS1|NONE";
            } else if (vciType == 7) {
                p = "/dev/ttyS2|NONE";
            } else if (vciType == 1 || vciType == 2 || vciType == 3 || vciType == 5) {
                p = "/dev/ttyS3|NONE";
            }
        }
        return p;
    }

    /**
     * The candidate is the last used device or, failing that, the first favourite.
     */
    public static String getBluetoothAddress(ProfileManager profileManager) {
        UserProfile.FavouriteBluetoothDevice[] fDevices = profileManager.getUserProfile2().getFavouriteBluetoothDevices();
        UserProfile.FavouriteBluetoothDevice bondedDevice = profileManager.getUserProfile2().getLastBluetoothDevice();

        if (bondedDevice == null && fDevices != null && fDevices.length > 0) {
            bondedDevice = fDevices[0];
        }

        // Non-BLE models may fall back to the phone's bonded devices. They return the MAC only
        // when findDeviceByPrefix finds a device that reports a non-empty name.
        if (!Boolean.TRUE.equals(profileManager.getModelProfile().getBleVCI())) {
            if (bondedDevice == null) {
                ArrayList<BluetoothDevice> devices = BluetoothDeviceManager.getBondedDeviceList();
                // With zero or several bonded devices there is no fallback, so a missing candidate
                // ends in null.
                if (devices.size() == 1) {
                    bondedDevice = new UserProfile.FavouriteBluetoothDevice();
                    bondedDevice.setMac(devices.get(0).getAddress());
                    bondedDevice.setName(devices.get(0).getName());
                }
            }

            if (bondedDevice != null && !TextUtils.isEmpty(bondedDevice.getMac())) {
                BluetoothDevice device;
                device = BluetoothDeviceManager.findDeviceByPrefix(bondedDevice.getMac());
                if (device != null && !TextUtils.isEmpty(device.getName())) {
                    return bondedDevice.getMac();
                }
            }
        } else {
            // BLE models return the MAC only when findDeviceByPrefix finds no device for it; a
            // found device falls through to null.
            if (bondedDevice != null) {
                BluetoothDevice device = BluetoothDeviceManager.findDeviceByPrefix(bondedDevice.getMac());
                if (device != null) {
                } else {
                    Log.e("getBluetoothParameter", "开始连接蓝牙->" + bondedDevice.getName() + ":" + bondedDevice.getMac());
                    return bondedDevice.getMac();
                }
            }
        }
        return null;
    }
}
