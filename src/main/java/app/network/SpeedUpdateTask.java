/*
 * On each run, reads owner.readRxDelta() and formats it with formatSpeed, passing false when
 * owner.active and true otherwise. Only when the text differs from owner.unitLabel is it stored
 * there and passed to onNetSpeedChanged.
 */
package app.network;

import android.text.TextUtils;

import com.peldatix.ConnectCallback;
import com.peldatix.DiagnosticApplicationPlugin;

import java.util.TimerTask;

public final class SpeedUpdateTask extends TimerTask {
    public final TrafficMonitor owner;

    @Override
    public final void run() {
        double delta = owner.readRxDelta();
        String speed;
        // An exact zero delta becomes "0" without formatting.
        if (delta == 0.0) {
            speed = "0";
        } else if (owner.active) {
            speed = TrafficMonitor.formatSpeed(owner, delta, false);
        } else {
            speed = TrafficMonitor.formatSpeed(owner, delta, true);
        }
        boolean same = TextUtils.equals(owner.unitLabel, speed);
        if (!same) {
            owner.unitLabel = speed;
        }
        if (!same) {
            TrafficMonitor.TrafficListener listener = owner.listener;
            // The listener must be a ConnectCallback, whose plugin is cast to
            // DiagnosticApplicationPlugin.
            if (listener != null) {
                DiagnosticApplicationPlugin.onNetSpeedChanged(
                        (DiagnosticApplicationPlugin) ((ConnectCallback) listener).plugin, speed);
            }
        }
    }

    public SpeedUpdateTask(TrafficMonitor owner) {
        super();
        this.owner = owner;
    }
}
