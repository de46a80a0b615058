/*
 * Runnable that either activates ADAS with a JSONArray argument (taskType 0) or, for any other
 * type, starts a data stream export with a String argument.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginJsonTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object argument;

    public PluginJsonTask(final DiagnosticApplicationPlugin plugin, final Object argument, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeActivateAdas(plugin, (JSONArray)argument);
                break;
            // The String cast fails when the task runs if a JSONArray was passed.
            default:
                DiagnosticApplicationPlugin.runStartDataStreamExport(plugin, (String)argument);
                break;
        }
    }
}
