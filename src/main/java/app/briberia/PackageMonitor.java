/*
 * Registers one PackageChangeReceiver for package add, remove, replace, change and restart
 * broadcasts, and unregisters it again. A non-null receiver marks the started state, so the
 * synchronized start and stop each act at most once per change of state.
 */
package app.briberia;

import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Listens for package broadcasts while started (through a PackageChangeReceiver) and hands
 * each event to the listeners in stateListeners.
 */
public class PackageMonitor implements PackageChangeReceiver.PackageListener {
    public final Context context;
    public final ArrayList<PackageStateListener> stateListeners = new ArrayList<>();
    public PackageChangeReceiver receiver;

    public PackageMonitor(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        if (receiver != null) {
            return;
        }
        receiver = new PackageChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_RESTARTED");
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
    }

    public synchronized void stop() {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiver = null;
    }
}
