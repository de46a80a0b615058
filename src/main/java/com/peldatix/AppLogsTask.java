/*
 * Runnable that either starts Bluetooth enabling on the plugin (taskType 0) or, for every other
 * type, casts target to AppLogsCollector and collects its logs.
 */
package com.peldatix;

import com.draronex.appcore.log.AppLogsCollector;

public final class AppLogsTask implements Runnable {

    public final int taskType;
    public final Object target;

    public AppLogsTask(Object target, int taskType){
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.runEnableBluetooth((DiagnosticApplicationPlugin)target);
                break;
            // A target of the wrong type fails with ClassCastException only here, when the task
            // runs.
            default:
                ((AppLogsCollector)target).collectLogs();
                break;
        }
    }
}
