/*
 * Shared click handler whose only action is to reset the data stream through
 * DataStreamStateHelper.resetStream.
 */
package app.datastream3;

import android.view.View;

public final class ResetClickListener implements View.OnClickListener {

    public static final ResetClickListener instance = new ResetClickListener();
    public ResetClickListener() {
    }

    @Override
    public final void onClick(View view) {
        DataStreamStateHelper.resetStream();
    }
}
