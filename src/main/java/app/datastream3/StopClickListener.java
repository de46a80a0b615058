/*
 * Stop button handler. It sends command 4 with argument 1 through the app's diagnostic runner,
 * then resets the data stream.
 */
package app.datastream3;

import android.view.View;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

public final class StopClickListener implements View.OnClickListener {
    public StopClickListener(DataStreamActivity dataStreamActivity) {
        this.activity = dataStreamActivity;
    }

    @Override
    public final void onClick(View view) {
        LocalizedActivity localizedActivity = activity;
        // app is set in LocalizedActivity.onCreate, so this needs the activity to have been
        // created.
        localizedActivity.app.diagnosticRunner.sendCommand(4, 1, null);
        DataStreamStateHelper.resetStream();
    }

    public final DataStreamActivity activity;
}
