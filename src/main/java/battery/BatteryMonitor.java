/*
 * Tracks the device's battery percentage and charging state and reports them to one listener. The
 * constructor reads a first snapshot, taking the level from the BatteryManager capacity property
 * and the charging state from the sticky ACTION_BATTERY_CHANGED intent, and notifies the listener
 * once. After register() subscribes this receiver to battery-changed and power connect/disconnect
 * broadcasts, onReceive updates the same BatteryStatus and notifies again. The charging flag set
 * by power broadcasts is kept and ORed into later battery-changed results.
 */
package battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.draronex.appcore.battery.BatteryStatus;

/**
 * battery monitor
 */
public final class BatteryMonitor extends BroadcastReceiver {
    /**
     * Single snapshot updated in place and passed to the listener on each notification.
     */
    public BatteryStatus batteryStatus;
    public BatteryStatusListener listener;
    public Context context;
    /**
     * Set only by power connect/disconnect broadcasts; while true, every battery-changed event
     * yields status 1 until a disconnect arrives.
     */
    public boolean charging = false;
    public interface BatteryStatusListener{
        void onBatteryStatusChanged(BatteryStatus batteryStatus);
    }
    public BatteryMonitor(Context context, BatteryStatusListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.batteryStatus = new BatteryStatus();


        BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);

        try {
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            batteryStatus.measure = batteryLevel;
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver makes registerReceiver return the current sticky battery intent
            // without registering anything.
            Intent batteryStatusIntent = context.registerReceiver(null, batteryFilter);
            int batteryStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Encoded as 1 for charging or full and 0 otherwise; an exception anywhere in this
            // block leaves status and measure as they were when it was thrown.
            int charging = 0;
            boolean  isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            if(isCharging)
            {
               charging =1;
            }
            this.batteryStatus.status = charging;
        }catch (Exception ignored)
        {

        }
        Log.i("BatteryStatus","init battery status: "+this.batteryStatus);

        if (listener != null) {
            // Notifies even when the snapshot could not be read, so the listener always gets an
            // initial value.
            listener.onBatteryStatusChanged(batteryStatus);
        }
    }

    public final void register() {
        // Without a context there is nothing to register with, so the call does nothing.
        if (context == null) {
            return;
        }

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(this, ifilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int pluggedStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // Converts the raw level to a percentage, e.g. level 45 on scale 50 gives 90.
            int measure = (level * 100 / scale);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            boolean isPluggedUSB = false;
            boolean isPluggedAC = false;
            boolean isPluggedWireless = false;

            // Plug type counts only while the status is charging or full, e.g. AC plugged but
            // discharging leaves all three plug flags false.
            if (isCharging) {
                if (pluggedStatus == BatteryManager.BATTERY_PLUGGED_AC) {
                    isPluggedAC = true;
                } else if (pluggedStatus == BatteryManager.BATTERY_PLUGGED_USB) {
                    isPluggedUSB = true;
                } else if (pluggedStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    isPluggedWireless = true;
                }
            }

            // E.g. status discharging with no earlier connect broadcast gives 0, while a prior
            // connect broadcast forces 1 whatever the plug state.
            int chargingNumber = this.charging || isPluggedAC || isPluggedUSB || isPluggedWireless ? 1 : 0;

            // 电量更新
            if (batteryStatus.isChanged(chargingNumber, measure) == false) {
                // Returns without notifying when isChanged reports no change in charging number or
                // percentage.
                return;
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            this.charging = false;
            // Power broadcasts set status directly and always fall through to notify, even if the
            // status was already the same.
            batteryStatus.status = 0;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            this.charging = true;
            batteryStatus.status = 1;
        }

        if (listener != null) {
            listener.onBatteryStatusChanged(this.batteryStatus);
        }
    }
}
