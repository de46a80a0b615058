/*
 * Runs one of five plugin operations chosen by mode: 0 installs the embedded VIN database, 1
 * pauses data-stream playback, 2 starts a self test, 3 gets the tryout times, and any other value
 * stops the data-stream export.
 */
package com.peldatix;

public final class PluginPhaseRunnable implements Runnable {

    public final int mode;
    public final DiagnosticApplicationPlugin plugin;

    public PluginPhaseRunnable(DiagnosticApplicationPlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: DiagnosticApplicationPlugin.installEmbeddedVinDatabase(plugin); break;
            case 1: DiagnosticApplicationPlugin.invokePauseDataStreamPlay(plugin); break;
            case 2: DiagnosticApplicationPlugin.invokeStartSelfTest(plugin); break;
            case 3: DiagnosticApplicationPlugin.runGetTryoutTimes(plugin); break;
            default: DiagnosticApplicationPlugin.invokeStopDataStreamExport(plugin);
        }
    }
}
