package com.draronex.diagnostic.common;

/**
 * The device checks of AppHelper under the name some callers use.
 */
public final class AppConstants {

    public static boolean isSmartBtDevice() {
        return AppHelper.isSmartBtDevice();
    }
}
