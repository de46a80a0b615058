/*
 * Runnable with two arguments for one plugin action: taskType 0 sends a phone verification code
 * with two Strings, and any other type applies an application profile with a JSONArray and a
 * CallbackContext.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginPairTask implements Runnable {
    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object first;
    public final Object second;

    public PluginPairTask(final DiagnosticApplicationPlugin plugin, final Object first, final Object second, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeSendPhoneVerifyCode(plugin, (String)first, (String)second);
                break;
            // Every type but 0 comes here and needs the JSONArray first and the CallbackContext
            // second.
            default:
                DiagnosticApplicationPlugin.applyApplicationProfile(plugin, (JSONArray)first, (CallbackContext)second);
                break;
        }
    }

}
