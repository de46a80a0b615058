/*
 * Runnable that hands its stored plugin to one of two static DiagnosticApplicationPlugin methods,
 * chosen by kind when run.
 */
package com.peldatix;

public final class PluginStepTask implements Runnable {
    public final int kind;
    public final DiagnosticApplicationPlugin plugin;

    @Override
    public final void run() {
        switch (kind) {
            // Reached for every kind except 0, including negative values.
            default:
                DiagnosticApplicationPlugin.runOpenWifiSystem(plugin);
                break;
            case 0:
                DiagnosticApplicationPlugin.invokeSetApplicationProfileBluetooth(plugin);
                break;
        }
    }

    public PluginStepTask(DiagnosticApplicationPlugin diagnosticApplicationPlugin, final int kind) {
        this.kind = kind;
        this.plugin = diagnosticApplicationPlugin;
    }
}
