/*
 * During the WhenCreating phase, writes two system settings for characters and ROM size on devices
 * of profile 6 whose serial lies in a fixed range.
 */
package patcher;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.draronex.diagnostic.common.DeviceCompat;

public final class RomSizePatch implements PatchStep {
    @Override
    public final Phase getPhase() {
        return Phase.WhenCreating;
    }

    @Override
    public final void apply(Context context) {
        if (DeviceCompat.getDeviceProfile(context) != 6) {
            return;
        }
        String deviceNo = DeviceCompat.getSerialNo(context);
        // The range test compares strings lexicographically, so "H6-007700" passes and "H6-008300"
        // does not. A single serial inside the range gets the 32G values instead of the 64G ones.
        if (!TextUtils.isEmpty(deviceNo) &&
                !"N/A".equals(deviceNo) &&
                deviceNo.compareTo("H6-007670") >= 0 &&
                deviceNo.compareTo("H6-008295") <= 0) {
            String charactors = "S+,6C,E2";
            String romSize = "64G";
            if (deviceNo.equals("H6-007744")) {
                charactors = "S+,6C,E1";
                romSize = "32G";
            }
            Settings.System.putString(context.getContentResolver(), "draronex_characters", charactors);
            Settings.System.putString(context.getContentResolver(), "draronex_romsize", romSize);
        }

    }
}
