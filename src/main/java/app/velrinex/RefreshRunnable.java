/*
 * Runnable that calls the activity's refreshAdapters when run, so the refresh can be queued
 * anywhere a Runnable is accepted.
 */
package app.velrinex;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;

public final class RefreshRunnable implements Runnable {
    public final CSVDataTraceActivity activity;

    @Override
    public final void run() {
        activity.refreshAdapters();
    }

    public RefreshRunnable(CSVDataTraceActivity activity) {
        this.activity = activity;
    }
}
