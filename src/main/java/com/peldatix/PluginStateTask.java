/*
 * Runnable that passes its stored plugin to one of two static DiagnosticApplicationPlugin methods,
 * chosen by kind when run.
 */
package com.peldatix;

public final class PluginStateTask implements Runnable {
    public final int kind;
    public final DiagnosticApplicationPlugin plugin;

    @Override
    public final void run() {
        switch (kind) {
            // Taken for any kind other than 0.
            default:
                DiagnosticApplicationPlugin.invokeStopDataStreamPlay(plugin);
                break;
            case 0:
                DiagnosticApplicationPlugin.runVciFwUpgrade(plugin);
                break;
        }
    }


    public PluginStateTask(DiagnosticApplicationPlugin diagnosticApplicationPlugin, final int kind) {
        this.kind = kind;
        this.plugin = diagnosticApplicationPlugin;
    }
}
