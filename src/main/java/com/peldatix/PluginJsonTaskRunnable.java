/*
 * Defers a call chosen by mode: 0, 1 and 2 pass a JSON array to the plugin's static helpers to
 * save an auto-scan report, commit feedback or bind a Bluetooth device. Any other value asks a
 * camera instance for a preview frame through a callback.
 */
package com.peldatix;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.PreviewCallback;

import org.json.JSONArray;

public final class PluginJsonTaskRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object argument;

    public PluginJsonTaskRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: DiagnosticApplicationPlugin.runSaveAutoScanReport((DiagnosticApplicationPlugin) target, (JSONArray) argument); break;
            case 1: DiagnosticApplicationPlugin.invokeCommitFeedBackInfo((DiagnosticApplicationPlugin) target, (JSONArray) argument); break;
            case 2: DiagnosticApplicationPlugin.runBindBluetoothDevice((DiagnosticApplicationPlugin) target, (JSONArray) argument); break;
            // In this branch target must be a CameraInstance and argument a PreviewCallback.
            default: ((CameraInstance) target).requestPreview((PreviewCallback) argument);
        }
    }
}
