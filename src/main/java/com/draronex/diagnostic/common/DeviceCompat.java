package com.draronex.diagnostic.common;

import android.content.Context;

import appcontext.AppContextHolder;
import app.connection.ConnectionInfo;

/**
 * The name most callers use for the device helpers in DeviceUtils; it inherits them all and adds
 * the names that some callers use for the same work.
 */
public final class DeviceCompat extends DeviceUtils {

    /**
     * The product is the package suffix, for example "SMARTBT" or "XTOOLANYSCAN".
     */
    public static String getProductType(Context context) {
        return getPackageSuffix(context);
    }

    /**
     * The model sent for devices of mode 3, the same value UiUpdater sends: the package suffix.
     */
    public static String getDeviceModel(Context context) {
        return getPackageSuffix(context);
    }

    public static String getSerialNumber(Context context) {
        return getSerialNo(context);
    }

    /**
     * The hardware ID is the device ID, as VersionParameter sends it.
     */
    public static String getHardwareId() {
        return getDeviceId(AppContextHolder.getContext());
    }

    public static ConnectionInfo getUsedChannel() {
        return getChannelInfo();
    }

    public static void updateUsedChannel(ConnectionInfo channel) {
        saveChannelInfo(channel);
    }

    public static String getChannelHost(String region, String fallbackRegion) {
        return resolveChannelHost(region, fallbackRegion);
    }

    /**
     * Only an activated device is free of the tryout limit, as DiagnosticRunner.runPackage checks.
     */
    public static boolean isTryoutFree(Context context) {
        return isActivated(context);
    }

    /**
     * The VCI lines can be driven only on devices that report VCI characters (see powerOffVci).
     */
    public static boolean isVciControlSupported(Context context) {
        return hasVciCharacters(context);
    }

    public static int getVciMode(Context context) {
        return getDeviceMode(context);
    }

    /**
     * Releases the device on shutdown: the VCI power goes off.
     */
    public static void cleanup(Context context) {
        powerOffVci(context);
    }
}
