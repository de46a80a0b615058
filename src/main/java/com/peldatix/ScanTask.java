package com.peldatix;

import com.journeyapps.barcodescanner.CaptureManager;
import com.draronex.appcore.log.AppLogsCollector;

import org.json.JSONArray;

/**
 * Kind 1 expects a CaptureManager target, kind 0 a JSONArray, and any other value an
 * AppLogsCollector. A mismatched target throws ClassCastException.
 */
public final class ScanTask implements Runnable {
    public final int kind;

    public final Object target;

    public ScanTask(Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((CaptureManager) this.target).returnResultTimeout();
                break;
            case 0:
                DiagnosticApplicationPlugin.invokeGetEcuDataLocalBackups((JSONArray) this.target);
                break;
            default:
                AppLogsCollector collector = (AppLogsCollector) target;
                int value = AppLogsCollector.DEFAULT_STATE;
                collector.collectLogs();
                break;
        }
    }
}
