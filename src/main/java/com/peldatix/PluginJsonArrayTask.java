/*
 * Runnable that sends its JSONArray to the plugin's topology fault code action for taskType 0 and
 * to the VIN upload action for every other type.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginJsonArrayTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final JSONArray array;

    public PluginJsonArrayTask(final DiagnosticApplicationPlugin plugin, final JSONArray array, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.array = array;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.runTopologyFaultCode(plugin, array);
                break;
            // Any value other than 0 uploads the VIN.
            default:
                DiagnosticApplicationPlugin.runUploadVin(plugin, array);
                break;
        }
    }

}
