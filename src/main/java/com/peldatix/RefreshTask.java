/*
 * Refreshes the shared application context's package updater on whatever thread runs this task.
 */
package com.peldatix;

public final class RefreshTask implements Runnable {

    @Override
    public final void run() {
        DiagnosticApplicationPlugin.applicationContext.packageUpdaterManager.refresh();
    }
}
