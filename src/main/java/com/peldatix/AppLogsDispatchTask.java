/*
 * Runnable that picks one action by taskType and casts target to the type that action needs: 0
 * queries VCI info on the plugin, 1 loads the main activity's index page, and any other value
 * starts log work for an AppLogsCollector.
 */
package com.peldatix;

import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.common.ExecutorUtils;

public final class AppLogsDispatchTask implements Runnable {

    public final int taskType;
    public final Object target;

    public AppLogsDispatchTask(Object target, int taskType){
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeGetVCIInfo((DiagnosticApplicationPlugin)target);
                break;
            case 1:
                MainActivity.loadIndexPage((MainActivity)target);
                break;
            // Both new tasks get taskType 1, so the AppLogsTask takes its default branch and runs
            // collectLogs on the same collector.
            default: {
                AppLogsCollector collector = (AppLogsCollector)target;
                ExecutorUtils.execute(new ApplicationActionRunnable(collector, 1));
                ExecutorUtils.execute(new AppLogsTask(collector, 1));
                break;
            }
        }
    }
}
