/*
 * Runnable that hands its JSONArray to one of three plugin actions chosen by taskType: 0 shares a
 * file to Wechat, 1 lists ECU data files, and any other value fetches diagnosis reports.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginArrayMultiTask implements Runnable {
    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final JSONArray array;

    public PluginArrayMultiTask(final DiagnosticApplicationPlugin plugin, final JSONArray array, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.array = array;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.runShareFileToWechat(plugin, array);
                break;
            case 1:
                DiagnosticApplicationPlugin.runListEcuDataFile(plugin, array);
                break;
            // Every value other than 0 and 1, negative ones too, fetches reports.
            default:
                DiagnosticApplicationPlugin.runGetDiagReports(plugin, array);
                break;
        }
    }
}
