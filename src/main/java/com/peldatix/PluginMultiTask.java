/*
 * Runnable that dispatches on taskType to one of five plugin actions. Types 0 to 3 take a
 * JSONArray: 0 cancels a download, 1 appends a BPIC URL, 2 updates a diagnosis report and 3 opens
 * an app. Any other type sets the application profile unit from a String.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginMultiTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object argument;

    public PluginMultiTask(final DiagnosticApplicationPlugin plugin, final Object argument, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.cancelDownload(plugin, (JSONArray)argument);
                break;
            case 1:
                DiagnosticApplicationPlugin.invokeAppendBPICUrl(plugin, (JSONArray)argument);
                break;
            case 2:
                DiagnosticApplicationPlugin.invokeUpdateDiagReport(plugin, (JSONArray)argument);
                break;
            case 3:
                DiagnosticApplicationPlugin.invokeOpenApp(plugin, (JSONArray)argument);
                break;
            // Types 4 and up, and negative ones, land here and need a String argument.
            default:
                DiagnosticApplicationPlugin.invokeSetApplicationProfileUnit(plugin, (String)argument);
                break;
        }
    }
}
