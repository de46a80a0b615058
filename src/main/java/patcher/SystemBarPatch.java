/*
 * On resume, broadcasts the "com.android.systembar.show" action when the device mode is 2 and
 * DeviceChecks.isAndroid10 returns false; otherwise it does nothing.
 */
package patcher;

import android.content.Context;
import android.content.Intent;

import app.util.DeviceChecks;
import com.draronex.diagnostic.common.DeviceCompat;

public final class SystemBarPatch implements PatchStep {
    @Override
    public final Phase getPhase() {
        return Phase.WhenResume;
    }

    @Override
    public final void apply(Context context) {
        if (DeviceCompat.getDeviceMode(context) == 2
                && !DeviceChecks.isAndroid10()) {
            Intent intent = new Intent();
            intent.setAction("com.android.systembar.show");
            context.sendBroadcast(intent);
        }
    }
}
