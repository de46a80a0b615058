/*
 * Runnable that carries two arguments to one plugin action: taskType 0 activates a subscription
 * service with a JSONArray and a CallbackContext, and any other type makes a common POST with two
 * Strings.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginPairCallbackTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object first;
    public final Object second;

    public PluginPairCallbackTask(final DiagnosticApplicationPlugin plugin, final Object first, final Object second, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.runActivateSubscriptionService(plugin, (JSONArray)first, (CallbackContext)second);
                break;
            // first and second are cast only when the task runs, so their types must match the
            // branch that taskType selects.
            default:
                DiagnosticApplicationPlugin.invokeCommonPost(plugin, (String)first, (String)second);
                break;
        }
    }

}
