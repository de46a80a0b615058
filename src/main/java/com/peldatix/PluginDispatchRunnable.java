/*
 * Defers one of four plugin calls that take a JSON array: setting the Wi-Fi state, downloading an
 * ECU data file, getting the expert login type, or runCheckFCAAutoAuthAccount with a Cordova
 * callback.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginDispatchRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final JSONArray jsonArray;

    /**
     * Use this constructor only with modes 0 to 2; any other mode reaches the default branch,
     * which casts the plugin to CallbackContext.
     */
    public PluginDispatchRunnable(DiagnosticApplicationPlugin plugin, JSONArray array, int mode) {
        this.mode = mode;
        this.target = plugin;
        this.jsonArray = array;
    }

    /**
     * Fixes mode 3 and stores the callback context as the target, which is the only pairing the
     * default branch accepts.
     */
    public PluginDispatchRunnable(JSONArray array, CallbackContext context) {
        this.mode = 3;
        this.jsonArray = array;
        this.target = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DiagnosticApplicationPlugin.runSetWifiState((DiagnosticApplicationPlugin) target, jsonArray);
                return;
            case 1:
                DiagnosticApplicationPlugin.invokeDownloadEcuDataFile((DiagnosticApplicationPlugin) target, jsonArray);
                return;
            case 2:
                DiagnosticApplicationPlugin.runGetExpertLoginType((DiagnosticApplicationPlugin) target, jsonArray);
                return;
            default:
                DiagnosticApplicationPlugin.runCheckFCAAutoAuthAccount(jsonArray, (CallbackContext) target);
        }
    }
}
