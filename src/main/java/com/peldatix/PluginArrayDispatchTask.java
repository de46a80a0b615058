/*
 * Runnable that passes its JSONArray to one plugin action: taskType 0 removes a storage node, and
 * any other value repairs a child table.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginArrayDispatchTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final JSONArray array;

    public PluginArrayDispatchTask(final DiagnosticApplicationPlugin plugin, final JSONArray array, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.array = array;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeRemoveStorageNode(plugin, array);
                break;
            // Every taskType other than 0 runs this branch. No cast is needed, because the array
            // field already has the type both actions take.
            default:
                DiagnosticApplicationPlugin.invokeRepairChildTable(plugin, array);
                break;
        }
    }

}
