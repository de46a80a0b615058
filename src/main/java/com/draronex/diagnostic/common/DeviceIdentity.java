package com.draronex.diagnostic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Device serial/client-ID helpers (Settings.System + SharedPreferences).
 */
public final class DeviceIdentity {

    /**
     * Read the serial number from Settings.System, falling back to legacy prefs.
     */
    public static String getSerialNumber(Context context) {
        // A non-empty Settings value takes precedence over the legacy prefs value.
        String string = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
        if (!TextUtils.isEmpty(string)) {
            return string;
        }
        return PrefsStore.getSerialNo(context);
    }

    /**
     * Legacy SharedPreferences-backed store for clientID and serial number.
     */
    public static final class PrefsStore {

        /** Read the clientID from SharedPreferences "Cocos2dxPrefsFile". */
        public static String getClientId(Context context) {
            SharedPreferences sp = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            // The contains check means a missing key yields "", never null.
            if (sp.contains("ClientID")) {
                return sp.getString("ClientID", "");
            }
            return "";
        }

        /** Read the serial number from SharedPreferences "Cocos2dxPrefsFile". */
        public static String getSerialNo(Context context) {
            SharedPreferences sp = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            if (sp.contains("SerialNo")) {
                return sp.getString("SerialNo", "");
            }
            return "";
        }

        /** Save a clientID to SharedPreferences "Cocos2dxPrefsFile". */
        public static boolean saveClientId(Context context, String clientID) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("ClientID", clientID);
            // apply() queues the write, and commit() then writes the same edit synchronously. The
            // caller receives commit()'s success result.
            editor.apply();
            return editor.commit();
        }

        /** Save a serial number to SharedPreferences "Cocos2dxPrefsFile". */
        public static boolean saveSerialNo(Context context, String serialNo) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("SerialNo", serialNo);
            // Same as saveClientId: the returned value is commit()'s result.
            editor.apply();
            return editor.commit();
        }
    }
}
