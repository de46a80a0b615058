/*
 * A process-wide singleton, created on first access to the Holder class, that stores a wake lock
 * together with an atomic held flag.
 */
package app.briberia;

import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WakeLockHolder {
    public PowerManager.WakeLock wakeLock;
    public AtomicBoolean held = new AtomicBoolean(false);

    public static final class Holder {
        public static final WakeLockHolder INSTANCE = new WakeLockHolder();
    }
}
