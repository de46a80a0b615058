/*
 * Runnable with no target: taskType 0 refreshes the subscription service and any other type forces
 * a stop, both through static plugin methods.
 */
package com.peldatix;

public final class StaticDispatchTask implements Runnable {

    public final int taskType;

    /**
     * Shared instances for the two types. The task keeps no state besides its type, so each
     * instance can be posted many times.
     */
    public static final StaticDispatchTask ZERO_TASK = new StaticDispatchTask(0);
    public static final StaticDispatchTask ONE_TASK = new StaticDispatchTask(1);

    public StaticDispatchTask(int taskType){
        this.taskType = taskType;
    }

    @Override
    public final void run() {
        switch (taskType){
            case 0:
                DiagnosticApplicationPlugin.invokeRefreshSubscriptionService();
                break;
            default:
                DiagnosticApplicationPlugin.runForceStop();
                break;
        }
    }

}
