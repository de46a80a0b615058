/*
 * Detects once which kind of device the app runs on and caches the result in deviceMode. The
 * identity getters and savers switch on that mode to choose where each value comes from:
 * Settings.System entries, system properties, Build fields or the legacy preferences in
 * DeviceIdentity.PrefsStore. getChannelInfo builds a cached channel from the "Channel"
 * preferences. Failing that, it uses resolveChannelHost, which looks up string resources and
 * checks the host by DNS. Firmware version data goes through the shared SwitchablePreferenceStore
 * under the "Version" name, and the VCI power and wire lines are driven by broadcast intents.
 */
package com.draronex.diagnostic.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import appcontext.AppContextHolder;
import app.connection.ConnectionInfo;
import update.NullChecks;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device-related helpers: mode detection, ID storage, firmware info, and channel resolution.
 */
public class DeviceUtils {

    /**
     * Screen dimensions that getDeviceProfile compares, by their smaller value, with fixed sizes.
     * Both start at 0; with 0 an Android 4 device gets profile 3 and an Android 5 device gets
     * profile 4.
     */
    public static int displayWidth;
    public static int displayHeight;

    // 4 until the device mode has been detected
    public static int deviceMode = 4;
    /**
     * Built on the first getChannelInfo call and reused after that. saveChannelInfo writes
     * preferences but does not replace this object, so the cache keeps its old values until it is
     * set back to null.
     */
    public static ConnectionInfo channelCache = null;

    /**
     * Detects the device mode once, so later calls read the cached mode.
     */
    public static void init(Context context) {
        // Fills the deviceMode cache so later getters skip the Settings probe; the returned mode
        // is discarded.
        getDeviceMode(context);
    }

    /**
     * Resolve a region/locale key to the channel host by reading it from Android string resources.
     */
    public static String resolveChannelHost(String region, String fallbackRegion) {
        // Tries the primary key first. If its host cannot be resolved, the method calls itself
        // once with the primary value as fallbackRegion, which serves only to select the backup
        // key and as log text. Example: region "US" reads region_host_us; on a DNS failure the
        // second call reads region_host_bk_us and returns that value whether or not it resolves.
        Log.i("DeviceCompat", "Get channel host from config start. " + region + "|" + fallbackRegion);
        boolean isBackupRegion = !TextUtils.isEmpty(fallbackRegion);
        String base = isBackupRegion ? "region_host_bk_" : "region_host_";
        // A null or empty region gives the default key with no suffix. Lowercasing uses the
        // English locale so the key does not change with the device language.
        String suffix = TextUtils.isEmpty(region) ? "" : region.toLowerCase(Locale.ENGLISH);

        String ret;
        boolean reachable = false;
        String key = base + suffix;
        try {
            Resources resources = AppContextHolder.getContext().getResources();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException, so a missing key lands in the catch below rather than
            // yielding null.
            int resId = resources.getIdentifier(key, "string", AppContextHolder.getContext().getPackageName());
            ret = AppContextHolder.getContext().getString(resId);
            if (!TextUtils.isEmpty(ret)) {
                // The scheme is stripped only for the DNS check; ret keeps whatever prefix the
                // resource had.
                String domain = ret.startsWith("http://") ? ret.substring(7) : (ret.startsWith("https://") ? ret.substring(8) : ret);
                try {
                    // getByName throws instead of returning null when the name cannot be resolved,
                    // so reachable becomes true only on a successful lookup. Any other Throwable
                    // is swallowed and also leaves it false.
                    reachable = InetAddress.getByName(domain) != null;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                }
            }
            if (!reachable && !isBackupRegion) {
                // Recursively try backup region key
                return resolveChannelHost(region, ret);
            }
        } catch (Resources.NotFoundException e) {
            Log.i("DeviceCompat", "Get channel host from config fail. " + region + "|" + fallbackRegion);
            // A missing key, primary or backup, restarts with an empty region and no fallback,
            // which is the default primary key.
            return resolveChannelHost("", "");
        }
        if (!ret.startsWith("https://")) {
            ret = String.format(Locale.ENGLISH, "https://%s", ret);
        }
        Log.i("DeviceCompat", "Get channel host from config success. " + region + "|" + ret + "|" + fallbackRegion);
        return ret;
    }

    /**
     * Get (and lazily initialize) the cached channel info (region name + host).
     */
    public static ConnectionInfo getChannelInfo() {
        // The cache is built on the first call only. Stored values count if name is non-null and
        // host is non-empty, so an empty stored name is kept as a valid region.
        if (channelCache == null) {
            channelCache = new ConnectionInfo();
            channelCache.name = PreferenceStore.getInstance("Channel").getString("N", null);
            channelCache.host = PreferenceStore.getInstance("Channel").getString("H", null);
            boolean hasCache;
            if (channelCache.name == null || TextUtils.isEmpty(channelCache.host)) {
                hasCache = false;
            } else {
                hasCache = true;
            }
            if (!hasCache) {
                channelCache.isFromCache = false;
                // Without usable stored values, the region is "US" only for an isSmartBtDevice
                // device that is either not activated or has channel flag A equal to 1; every
                // other case uses the empty default region. The resolved channel is not written
                // back to preferences here.
                if (AppHelper.isSmartBtDevice()) {
                    channelCache.name = "US";
                    if (isActivated(AppContextHolder.getContext())) {
                        if (!isChannelFlagSet()) {
                            channelCache.name = "";
                        }
                    }
                } else {
                    channelCache.name = "";
                }
                channelCache.host = resolveChannelHost(channelCache.name, "");
            } else {
                channelCache.isFromCache = true;
            }
        }
        if (!TextUtils.isEmpty(channelCache.host) && !channelCache.host.startsWith("https://")) {
            channelCache.host = String.format(Locale.ENGLISH, "https://%s", channelCache.host);
        }
        return channelCache;
    }

    /**
     * Get the device characters string.
     */
    public static String getCharacters(Context context) {
        // Each case picks a source by the value NullChecks.minusOne gives for the device mode: the
        // characters setting, the ro.product.characters property, or an empty string.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 1:
                String characters = Settings.System.getString(context.getContentResolver(), "draronex_characters");
                return TextUtils.isEmpty(characters) ? "" : characters;
            case 0:
                return SystemPropertyReader.getSystemProperty("ro.product.characters");
            case 2:
                return "";
            default:
                return "";
        }
    }

    /**
     * Get the device ID for the current device mode.
     */
    public static String getDeviceId(Context context) {
        // For one specific package name a fixed ID is returned without consulting the device mode
        // or any stored value.
        if ("com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(context))) {
            return "UFK5UUzyyBAIf+gRk5W0OA==";
        }
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 1:
                if ("com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(context))) {
                    return "UFK5UUzyyBAIf+gRk5W0OA==";
                }
                String deviceid = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                return TextUtils.isEmpty(deviceid) ? "" : deviceid;
            case 0:
                // In this case a stored deviceid setting wins; the legacy ClientID preference is
                // read only when that setting is missing or empty.
                String deviceIdSetting = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                if (TextUtils.isEmpty(deviceIdSetting)) {
                    return DeviceIdentity.PrefsStore.getClientId(context);
                }
                return "com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(context)) ? "UFK5UUzyyBAIf+gRk5W0OA==" : deviceIdSetting;
            case 2:
                return DeviceIdentity.PrefsStore.getClientId(context);
            default:
                return "";
        }
    }

    /**
     * The detected device mode (1-3) is cached after the first call; 3 is always returned when the runtime flag is set.
     */
    public static synchronized int getDeviceMode(Context context) {
        // The runtime flag is checked before the cache and does not write deviceMode, so clearing
        // the flag later lets real detection run. Because the method is synchronized, concurrent
        // first calls detect the mode once.
        if (RuntimeFlags.InstanceHolder.INSTANCE.emulatorMode) {
            return 3;
        }
        if (deviceMode == 4) {
            try {
                // Settings.System.getInt throws SettingNotFoundException when the otaport entry is
                // missing or not an integer; only its presence matters and the value is ignored.
                // Without it, a manufacturer property that equals one fixed name after lowercasing
                // gives mode 1, and anything else gives mode 3.
                Settings.System.getInt(context.getContentResolver(), "draronex_otaport");
                deviceMode = 2;
            } catch (Settings.SettingNotFoundException e) {
                if ("ralmezo".equals(SystemPropertyReader.getSystemProperty("ro.product.manufacturer").toLowerCase())) {
                    deviceMode = 1;
                } else {
                    deviceMode = 3;
                }
            }
        }
        return deviceMode;
    }

    /**
     * Get the device type (model name).
     */
    public static String getDeviceType(Context context) {
        // Two cases return Build.MODEL. The third prefers a non-empty devicetype setting and
        // otherwise also uses Build.MODEL. Any other value gives an empty string.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 1:
                String deviceTypeName = Settings.System.getString(context.getContentResolver(), "draronex_devicetype");
                return TextUtils.isEmpty(deviceTypeName) ? Build.MODEL : deviceTypeName;
            case 0:
                return Build.MODEL;
            case 2:
                return Build.MODEL;
            default:
                return "";
        }
    }

    /**
     * Get the OS version string (product version or Android release).
     */
    public static String getOsVersion() {
        // Example: with no ro.product.version property and release 9, the result is "Android 9".
        String strVersion = getProductVersion();
        if (TextUtils.isEmpty(strVersion)) {
            return new StringBuilder("Android ").append(Build.VERSION.RELEASE).toString();
        }
        return strVersion;
    }

    /**
     * Get the serial number for the current device mode.
     */
    public static String getSerialNo(Context context) {
        // Sources differ by case: the serialno setting alone; the setting with the legacy
        // preference as fallback through DeviceIdentity.getSerialNumber; or the legacy preference
        // alone. Any other value yields an empty string.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 1:
                String serialNo = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
                return TextUtils.isEmpty(serialNo) ? "" : serialNo;
            case 0:
                return DeviceIdentity.getSerialNumber(context);
            case 2:
                return DeviceIdentity.PrefsStore.getSerialNo(context);
            default:
                return "";
        }
    }

    /**
     * Read firmware info stored in preferences (vciType, vciVersion, vciBoot).
     */
    public static Map<String, Object> getFirmwareInfo() {
        String bootVersion;
        // The shared SwitchablePreferenceStore must be switched to "Version" before SwitchablePreferenceStore.instance is
        // read.
        SwitchablePreferenceStore.getInstance().preferenceName = "Version";
        SwitchablePreferenceStore store = SwitchablePreferenceStore.instance;
        // Returns null unless both vciType and vciVersion are stored, so callers get either a map
        // of four entries or nothing.
        HashMap map = new HashMap();
        String vciType = store.getString("vciType");
        if (TextUtils.isEmpty(vciType)) {
            return null;
        }
        // Example: vciType A1 gives firmwareCode VCIA1_VCI and firmwareName vcia1.bin, with the
        // whole name lowercased.
        map.put("firmwareCode", String.format("VCI%s_VCI", vciType));
        map.put("firmwareName", String.format("VCI%s.BIN", vciType).toLowerCase(Locale.ENGLISH));
        int vciVersion = store.getInt("vciVersion", -1);
        if (vciVersion == -1) {
            return null;
        }
        map.put("firmwareVersion", Integer.valueOf(vciVersion));
        // A boot value of 0, whether stored or absent, gives an empty vciBootVersion. Any other
        // value is shown in hex and decimal; for example, 18 becomes 0x12(18).
        int vciBoot = store.getInt("vciBoot", 0);
        if (vciBoot == 0) {
            bootVersion = "";
        } else {
            bootVersion = String.format(Locale.ENGLISH, "0x%02x(%d)", Integer.valueOf(vciBoot), Integer.valueOf(vciBoot));
        }
        map.put("vciBootVersion", bootVersion);
        return map;
    }

    /**
     * Whether the device is activated.
     */
    public static boolean isActivated(Context context) {
        // One specific package name is always reported as activated, ahead of any mode check.
        if ("com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(context))) {
            return true;
        }
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            // Here the isactivated setting must be present, an integer and above zero; the break
            // then reaches the final return true.
            case 1:
                try {
                    if (Settings.System.getInt(context.getContentResolver(), "draronex_isactivated") <= 0) {
                        return false;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 0:
                // A non-empty legacy ClientID counts as activated on its own; only without one is
                // the isactivated setting consulted.
                String clientId = DeviceIdentity.PrefsStore.getClientId(context);
                if (TextUtils.isEmpty(clientId)) {
                    try {
                        if (Settings.System.getInt(context.getContentResolver(), "draronex_isactivated") <= 0) {
                            return false;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            case 2:
                // In this case activation means only that a ClientID is stored.
                return !TextUtils.isEmpty(DeviceIdentity.PrefsStore.getClientId(context));
            default:
                return false;
        }
        return true;
    }

    /**
     * Whether flag "A" in the Channel preferences equals 1.
     */
    public static boolean isChannelFlagSet() {
        // Reads the preferences field directly. An absent A defaults to 0, so the flag stays off
        // until 1 is stored.
        return PreferenceStore.getInstance("Channel").prefs.getInt("A", 0) == 1;
    }

    /**
     * Whether the device has VCI characters enabled.
     */
    public static boolean hasVciCharacters(Context context) {
        // Looks, case-sensitively, for the text VCI in the characters setting or the
        // ro.product.characters property, depending on the mode; every other value gives false.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 1:
                String ch = Settings.System.getString(context.getContentResolver(), "draronex_characters");
                if (TextUtils.isEmpty(ch)) {
                    ch = "";
                }
                if (!TextUtils.isEmpty(ch) && ch.indexOf("VCI") > -1) {
                    return true;
                }
                return false;
            case 0:
                String sysch = SystemPropertyReader.getSystemProperty("ro.product.characters");
                return !TextUtils.isEmpty(sysch) && sysch.indexOf("VCI") > -1;
        }
        return false;
    }

    /**
     * Save the VCI firmware version info to preferences.
     */
    public static void saveVciVersion(String type, int version, int boot, int model) {
        // An empty type or 00 writes nothing, leaving earlier firmware info in place.
        if (TextUtils.isEmpty(type) || type.equals("00")) {
            return;
        }
        // As in getFirmwareInfo, the store is switched to Version before instance is read, so the
        // values land where getFirmwareInfo looks for them.
        SwitchablePreferenceStore.getInstance().preferenceName = "Version";
        SwitchablePreferenceStore store = SwitchablePreferenceStore.instance;
        store.putValue("vciType", type.toUpperCase(Locale.ENGLISH));
        store.putValue("vciVersion", version);
        // A model or boot value of -1 leaves the stored value untouched. Example: model 3 stores
        // V3 and model 0 stores an empty string; boot 0 is stored but later shown as an empty
        // vciBootVersion.
        if (model != -1) {
            store.putValue("vciModel", model > 0 ? String.format(Locale.ENGLISH, "V%d", Integer.valueOf(model)) : "");
        }
        if (boot != -1) {
            store.putValue("vciBoot", boot);
        }
        // The version is stored twice: under vciVersion, which getFirmwareInfo reads, and under
        // vci.
        store.putValue("vci", version);
    }

    /**
     * Save the device ID to the legacy prefs when the current device mode uses them.
     */
    public static boolean saveDeviceId(Context context, String deviceId) {
        // Where a deviceid setting already exists, this case reports success without writing;
        // otherwise the ID goes to the legacy ClientID preference. The case whose getDeviceId
        // reads only the setting never saves and returns false.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 0:
                String deviceid = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                return TextUtils.isEmpty(deviceid) ? DeviceIdentity.PrefsStore.saveClientId(context, deviceId) : true;
            case 1:
                return false;
            case 2:
                return DeviceIdentity.PrefsStore.saveClientId(context, deviceId);
            default:
                return false;
        }
    }

    /**
     * Save the serial number to the legacy prefs when the current device mode uses them.
     */
    public static boolean saveSerialNo(Context context, String ser) {
        // Same rules as saveDeviceId, applied to the serialno setting and the SerialNo preference.
        switch (NullChecks.minusOne(getDeviceMode(context))) {
            case 0:
                String serialno = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
                if (TextUtils.isEmpty(serialno)) {
                    return DeviceIdentity.PrefsStore.saveSerialNo(context, ser);
                }
                return true;
            case 1:
                return false;
            case 2:
                return DeviceIdentity.PrefsStore.saveSerialNo(context, ser);
            default:
                return false;
        }
    }

    /**
     * Persists a channel's name and host under keys N and H of the Channel preferences, the keys
     * getChannelInfo reads. A null channel is ignored, and channelCache itself is not updated.
     */
    public static void saveChannelInfo(ConnectionInfo ch) {
        if (ch != null) {
            PreferenceStore.getInstance("Channel").putString("N", ch.name);
            PreferenceStore.getInstance("Channel").putString("H", ch.host);
        }
    }

    /**
     * Get the package suffix (the part after the last '.' in the package name, uppercased).
     */
    public static String getPackageSuffix(Context context) {
        String packageName = AppHelper.getPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // Example: a.b.demo gives DEMO. A name without a dot, or whose only dot is its first
        // character, gives null.
        int index = packageName.lastIndexOf(".");
        return index > 0 ? packageName.substring(index + 1).toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Get the Android build product name from system properties.
     */
    public static String getBuildProduct() {
        return SystemPropertyReader.getSystemProperty("ro.build.product");
    }

    /**
     * Get the device profile index (1-8) based on device type and screen resolution.
     */
    public static int getDeviceProfile(Context context) {
        // Mode 3 always maps to profile 8 and the three listed model names map to 7. Otherwise the
        // Android release prefix and the smaller screen side decide.
        if (getDeviceMode(context) == 3) {
            return 8;
        }
        if (getDeviceType(context).equals("E600S")
                || getDeviceType(context).equals("H6D")
                || getDeviceType(context).equals("A80PRO")) {
            return 7;
        }

        String osVersion = Build.VERSION.RELEASE;
        Math.max(displayWidth, displayHeight);
        int min = Math.min(displayWidth, displayHeight);
        // For release 4.x, a smaller side of 600 gives 1, 768 gives 2 and anything else gives 3.
        // For 5.x, 600 gives 5, 768 gives 6, 800 or any other side of at least 600 gives 7, and a
        // side below 600 gives 4. Any other release, including 10 and above, gives 8.
        if (osVersion.startsWith("4")) {
            if (min != 600) {
                return min != 768 ? 3 : 2;
            }
            return 1;
        } else if (osVersion.startsWith("5")) {
            if (min != 600) {
                if (min != 768) {
                    if (min != 800 && min < 600) {
                        return 4;
                    }
                    return 7;
                }
                return 6;
            }
            return 5;
        } else {
            return 8;
        }
    }

    /**
     * Get the WLAN MAC address without colons.
     */
    public static String getWlanMacAddress() {
        // Only the interface named wlan0, in any letter case, is used. An enumeration failure, no
        // interfaces, no wlan0 or an empty hardware address all give an empty string.
        List interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null || interfaces.size() == 0) {
            return "";
        }
        Iterator it = interfaces.iterator();
        while (it.hasNext()) {
            NetworkInterface iface = (NetworkInterface) it.next();
            if (!iface.getName().equalsIgnoreCase("wlan0")) {
                continue;
            }
            byte[] macBytes = null;
            try {
                macBytes = iface.getHardwareAddress();
            } catch (SocketException e2) {
                e2.printStackTrace();
            }
            if (macBytes != null && macBytes.length != 0) {
                StringBuilder macString = new StringBuilder();
                int length = macBytes.length;
                for (int i = 0; i < length; i++) {
                    // %02X on a Byte formats negative values as unsigned, so 0xAB prints as AB.
                    // Example: bytes 0A 1B 2C give 0A:1B:2C: before the trailing colon is cut, and
                    // 0A1B2C after the colons are removed.
                    macString.append(String.format(Locale.ENGLISH, "%02X:", Byte.valueOf(macBytes[i])));
                }
                if (macString.length() > 0) {
                    macString.deleteCharAt(macString.length() - 1);
                }
                String mac = macString.toString();
                if (!TextUtils.isEmpty(mac)) {
                    return mac.trim().replace(":", "");
                }
            }
        }
        return "";
    }

    /**
     * Get the product version from system properties.
     */
    public static String getProductVersion() {
        return SystemPropertyReader.getSystemProperty("ro.product.version");
    }

    /**
     * Whether the device model is F500.
     */
    public static boolean isF500Model() {
        boolean matchSystem;
        // True when either the product model property or the system model property matches the
        // checked model name, ignoring case; a missing or empty property never matches.
        String product = SystemPropertyReader.getSystemProperty("ro.product.product.model");
        String system = SystemPropertyReader.getSystemProperty("ro.product.system.model");
        boolean matchProduct = !TextUtils.isEmpty(product) && product.equalsIgnoreCase("F500");
        if (TextUtils.isEmpty(system) || !system.equalsIgnoreCase("F500")) {
            matchSystem = false;
        } else {
            matchSystem = true;
        }
        return matchProduct || matchSystem;
    }

    /**
     * Turn off VCI power via broadcast intents.
     */
    public static void powerOffVci(Context context) {
        // Nothing is sent unless hasVciCharacters finds VCI for this device. The 5V enable line is
        // switched off first, then power control.
        if (hasVciCharacters(context)) {
            Log.d("DeviceCompat", ">>>>>>>>>>>>>>>>>>>>>>powerOffVCI");
            Intent vci_5v_en_off = new Intent("com.langren.vci");
            vci_5v_en_off.putExtra("name", "vci_5v_en");
            vci_5v_en_off.putExtra("onoff", "0");
            vci_5v_en_off.putExtra("set_or_get", "set");
            context.sendBroadcast(vci_5v_en_off);

            Intent vci_power_off = new Intent("com.langren.vci");
            vci_power_off.putExtra("name", "vci_power_ctrl");
            vci_power_off.putExtra("onoff", "0");
            vci_power_off.putExtra("set_or_get", "set");
            context.sendBroadcast(vci_power_off);
        }
    }

    /**
     * Turn on VCI power via broadcast intents.
     */
    public static void powerOnVci(Context context) {
        // Unlike powerOffVci, this sends without checking hasVciCharacters, in the order 5V enable
        // then power control, each with onoff 1.
        Intent vci_5v_en_on = new Intent("com.langren.vci");
        vci_5v_en_on.putExtra("name", "vci_5v_en");
        vci_5v_en_on.putExtra("onoff", "1");
        vci_5v_en_on.putExtra("set_or_get", "set");
        context.sendBroadcast(vci_5v_en_on);

        Intent vci_power_on = new Intent("com.langren.vci");
        vci_power_on.putExtra("name", "vci_power_ctrl");
        vci_power_on.putExtra("onoff", "1");
        vci_power_on.putExtra("set_or_get", "set");
        context.sendBroadcast(vci_power_on);
    }

    /**
     * Turn off the VCI wire boot line and pulse the RTS line via broadcast intents.
     */
    public static void setVciWireBoot(Context context, boolean b) {
        // Sets the wire boot line off, then sends the RTS line the sequence b, not b, b with 10 ms
        // pauses; for example, true sends 1, 0, 1. sendBroadcast returns at once, so the pauses
        // only space the sends. The calling thread blocks through the sleeps and the final
        // CommonUtils.sleepQuietly(1000).
        Intent vci_wire_off = new Intent("com.langren.vci");
        vci_wire_off.putExtra("name", "vci_wire_boot");
        vci_wire_off.putExtra("onoff", "0");
        vci_wire_off.putExtra("set_or_get", "set");
        context.sendBroadcast(vci_wire_off);

        Intent rts_on = new Intent("com.langren.vci");
        rts_on.putExtra("name", "vci_wire_rts");
        rts_on.putExtra("onoff", b ? "1" : "0");
        rts_on.putExtra("set_or_get", "set");
        context.sendBroadcast(rts_on);
        SystemClock.sleep(10L);

        Intent rts_off = new Intent("com.langren.vci");
        rts_off.putExtra("name", "vci_wire_rts");
        rts_off.putExtra("onoff", b ? "0" : "1");
        rts_off.putExtra("set_or_get", "set");
        context.sendBroadcast(rts_off);
        SystemClock.sleep(10L);

        Intent rts_on_2 = new Intent("com.langren.vci");
        rts_on_2.putExtra("name", "vci_wire_rts");
        rts_on_2.putExtra("onoff", b ? "1" : "0");
        rts_on_2.putExtra("set_or_get", "set");
        context.sendBroadcast(rts_on_2);
        CommonUtils.sleepQuietly(1000);
    }
}
