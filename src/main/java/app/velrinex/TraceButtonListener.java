/*
 * Click listener that calls the activity's exitWithConfirm on every click, whichever view was
 * clicked.
 */
package app.velrinex;

import android.view.View;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;

public final class TraceButtonListener implements View.OnClickListener {
    public final CSVDataTraceActivity activity;

    @Override
    public void onClick(View v) {
        activity.exitWithConfirm();
    }

    public TraceButtonListener(CSVDataTraceActivity activity) {
        this.activity = activity;
    }
}
