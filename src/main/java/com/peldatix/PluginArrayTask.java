/*
 * Runnable that calls one plugin action chosen by taskType and casts argument to the type that
 * action takes. Types 0 (install master app) and 1 (connect Wi-Fi) take a JSONArray, and any other
 * type starts a URL download from a String.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginArrayTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object argument;

    public PluginArrayTask(final DiagnosticApplicationPlugin plugin, final Object argument, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.runInstallMasterApp(plugin, (JSONArray)argument);
                break;
            case 1:
                DiagnosticApplicationPlugin.invokeConnectWifi(plugin, (JSONArray)argument);
                break;
            // The argument must be a String here; a JSONArray fails with ClassCastException when
            // the task runs.
            default:
                DiagnosticApplicationPlugin.runStartUrlDownload(plugin, (String)argument);
                break;
        }
    }
}
