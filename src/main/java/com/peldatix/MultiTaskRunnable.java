/*
 * Runs one deferred task chosen by mode on a single target: 0 reads the SDK support setting from
 * the application profile, 1 passes a JSON array to
 * DiagnosticApplicationPlugin.invokeDiagnosticBackEx, and any other value uploads the collected
 * app logs.
 */
package com.peldatix;

import com.draronex.appcore.log.AppLogsCollector;

import org.json.JSONArray;

public final class MultiTaskRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public MultiTaskRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DiagnosticApplication application = (DiagnosticApplication) target;
                application.settingsProfile.profileHolder.getApplicationProfile().getSupportUMengSDK();
                return;
            case 1:
                DiagnosticApplicationPlugin.invokeDiagnosticBackEx((JSONArray) target);
                return;
            default:
                AppLogsCollector collector = (AppLogsCollector) target;
                int pid = AppLogsCollector.DEFAULT_STATE;
                collector.uploadLogs();
        }
    }
}
