/*
 * Runnable that hands its stored plugin to one of two static DiagnosticApplicationPlugin methods,
 * chosen by kind when run.
 */
package com.peldatix;

public final class PluginActionTask implements Runnable {

    public final DiagnosticApplicationPlugin plugin;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            // Reached for every kind except 0, including negative values.
            default:
                DiagnosticApplicationPlugin.runOpenWechatMiniProgram(plugin);
                break;
            case 0:
                DiagnosticApplicationPlugin.runStopDataStreamRecord(plugin);
                break;
        }
    }

    public PluginActionTask(DiagnosticApplicationPlugin diagnosticApplicationPlugin, final int kind) {
        this.kind = kind;
        this.plugin = diagnosticApplicationPlugin;
    }
}
