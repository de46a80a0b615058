/*
 * Defers one of two static plugin calls to whatever thread runs it. Type 0 invokes the repair-list
 * handler, and every other type invokes the permission statement handler with the stored plugin.
 */
package com.peldatix;

public final class PluginCallRunnable implements Runnable {

    public final int type;
    public final DiagnosticApplicationPlugin plugin;

    public PluginCallRunnable(DiagnosticApplicationPlugin plugin, int type) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                DiagnosticApplicationPlugin.invokeRepairList(plugin);
                return;
            default:
                DiagnosticApplicationPlugin.runPermissionStatement(plugin);
        }
    }
}
