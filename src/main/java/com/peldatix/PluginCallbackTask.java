/*
 * Runnable that either fetches third-party accounts with a CallbackContext argument (taskType 0)
 * or, for any other type, asks for the bound Bluetooth device with a String argument.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;

public final class PluginCallbackTask implements Runnable {

    public final int taskType;
    public final DiagnosticApplicationPlugin plugin;
    public final Object argument;

    public PluginCallbackTask(final DiagnosticApplicationPlugin plugin, final Object argument, int taskType){
        this.taskType = taskType;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Argument casts happen only when run, so a wrong argument type shows up on the executing
        // thread.
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeGetThirdPartyAccounts(plugin, (CallbackContext)argument);
                break;
            default:
                DiagnosticApplicationPlugin.invokeGetBoundBluetooth(plugin, (String)argument);
                break;
        }
    }

}
