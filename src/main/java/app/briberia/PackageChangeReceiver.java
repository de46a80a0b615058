/*
 * Turns package broadcasts into PackageEvent objects and hands each one to the state listeners
 * held by a PackageMonitor. onReceive takes the package name from the intent's data URI and maps
 * the five known package actions to state strings. It then calls each registered
 * PackageStateListener and swallows any exception a listener throws, so the remaining listeners
 * still run.
 */
package app.briberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * This is only ever used cast to PackageMonitor, because PackageListener itself declares
     * nothing.
     */
    public PackageListener listener;

    /**
     * The form the manifest's declaration instantiates; with no listener the broadcast is
     * dropped.
     */
    public PackageChangeReceiver() {
    }

    public PackageChangeReceiver(PackageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            // The listener must be a PackageMonitor; anything else throws ClassCastException
            // here, outside the try.
            PackageMonitor registry = (PackageMonitor) listener;
            // For package broadcasts the data URI has the form package:name, so the
            // scheme-specific part is the bare package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();
            PackageEvent event = new PackageEvent();
            event.setPackageName(packageName);
            // Any other action leaves state null, but the event is still delivered.
            if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                event.setState("PACKAGE_ADDED");
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                event.setState("PACKAGE_REMOVED");
            } else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
                event.setState("PACKAGE_REPLACED");
            } else if ("android.intent.action.PACKAGE_CHANGED".equals(action)) {
                event.setState("PACKAGE_CHANGED");
            } else if ("android.intent.action.PACKAGE_RESTARTED".equals(action)) {
                event.setState("PACKAGE_RESTARTED");
            }
            try {
                // The outer catch covers failures of the cast or of the iteration itself, such as
                // a null stateListeners list.
                for (PackageStateListener stateListener : (ArrayList<PackageStateListener>) registry.stateListeners) {
                    try {
                        stateListener.onPackageEvent(event);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A marker type with no methods.
     */
    public interface PackageListener {
    }
}
