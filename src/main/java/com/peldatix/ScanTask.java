package com.peldatix;

import com.draronex.appcore.log.AppLogsCollector;

import org.json.JSONArray;

/**
 * Kind 0 expects a JSONArray target and any other value an AppLogsCollector (the scanner's
 * timeout, once kind 1, is CaptureManager's own protected work and runs inside the library). A mismatched target throws ClassCastException.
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
