/*
 * Runs one of three plugin operations chosen by mode: 0 queries the ADAS activation status, 1
 * fetches the maintenance document, and any other value starts data-stream playback. Each is a
 * static plugin method given the stored instance.
 */
package com.peldatix;

public final class PluginTaskRunnable implements Runnable {

    public final int mode;
    public final DiagnosticApplicationPlugin plugin;

    public PluginTaskRunnable(DiagnosticApplicationPlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:  DiagnosticApplicationPlugin.runGetAdasActivationStatus(plugin); break;
            case 1:  DiagnosticApplicationPlugin.invokeGetMaintainDoc(plugin); break;
            default: DiagnosticApplicationPlugin.invokeStartDataStreamPlay(plugin); break;
        }
    }
}
