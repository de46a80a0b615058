package com.draronex.diagnostic.common;

/**
 * The name most callers use for the helpers in CultureUtils; it inherits them all.
 */
public final class CommonUtils extends CultureUtils {

    public static void sleep(int millis) {
        sleepQuietly(millis);
    }

    public static boolean isArm64() {
        return isArm64Cpu();
    }
}
