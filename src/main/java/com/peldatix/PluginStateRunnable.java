/*
 * Defers one of three static plugin calls chosen by type: 0 resumes data-stream playback, 1 reads
 * the voltage and any other value stops the Bluetooth scan.
 */
package com.peldatix;

public final class PluginStateRunnable implements Runnable {
    public final int type;
    public final DiagnosticApplicationPlugin plugin;

    public PluginStateRunnable(DiagnosticApplicationPlugin plugin, int type) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        int param = type;
        if (param == 0) {
            DiagnosticApplicationPlugin.invokeResumeDataStreamPlay(plugin);
        } else if (param != 1) {
            DiagnosticApplicationPlugin.stopBluetoothScan(plugin);
        } else {
            DiagnosticApplicationPlugin.runGetVoltage(plugin);
        }
    }
}
