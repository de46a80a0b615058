/*
 * The constructor creates a daemon thread for this loop but does not start it, so the caller must
 * start timer. The clock begins when run begins, and an interrupt also ends the loop.
 */
package app.datastream3;

import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time since a recording started as "HH:mm:ss" in the view, once a second, until
 * stopped is set.
 */
public final class RecordTimer implements Runnable {

    public final TextView view;
    public final Thread timer;
    public volatile boolean stopped;
    public long startTime;

    public RecordTimer(TextView view) {
        this.view = view;
        this.timer = new Thread(this, "RecordTimer");
        this.timer.setDaemon(true);
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        while (!stopped) {
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            // Hours are not wrapped: 90061 seconds shows as 25:01:01.
            final String text = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    seconds / 3600, (seconds / 60) % 60, seconds % 60);
            if (view != null) {
                // The text is posted because setText must run on the UI thread; the final local
                // fixes each post's value.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setText(text);
                    }
                });
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
