/*
 * Holds one shared instance of runtime flags; when emulatorMode is true, DeviceUtils.getDeviceMode
 * always returns 3.
 */
package com.draronex.diagnostic.common;

/**
 * Singleton holder for runtime flags.
 */
public final class RuntimeFlags {

    public boolean emulatorMode = false;

    public final void setEmulatorMode(boolean mode) {
        emulatorMode = mode;
    }

    public static final class InstanceHolder {
        public static final RuntimeFlags INSTANCE = new RuntimeFlags();
    }
}
