/*
 * Runnable that picks one of four plugin actions by taskType and casts argument for it. Types 0 to
 * 2 expect a JSONArray (update diagnosis report, login download, copy storage node), and any other
 * type expects a String for the REST API call.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginJsonDispatchTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object argument;

    public PluginJsonDispatchTask(final DiagnosticApplicationPlugin plugin, final Object argument, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeUpdateDiagReportEx(plugin, (JSONArray)argument);
                break;
            case 1:
                DiagnosticApplicationPlugin.runLoginDownload(plugin, (JSONArray)argument);
                break;
            case 2:
                DiagnosticApplicationPlugin.invokeCopyStorageNode(plugin, (JSONArray)argument);
                break;
            // Catches every type above 2 and every negative type.
            default:
                DiagnosticApplicationPlugin.runRestAPI(plugin, (String)argument);
                break;
        }
    }
}
