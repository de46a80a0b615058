package com.draronex.diagnostic.common;

/**
 * The sleep helpers of CultureUtils, under the name some callers use.
 */
public final class ThreadUtils {

    public static void sleepQuietly(int millis) {
        CultureUtils.sleepQuietly(millis);
    }

    public static void sleep(int millis) {
        CultureUtils.sleepQuietly(millis);
    }
}
