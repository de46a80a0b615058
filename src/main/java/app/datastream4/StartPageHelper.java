package app.datastream4;

import com.peldatix.MainActivity;

/**
 * Shows the activity's start page when run (DeferredTask kind 0); page tells whether a random
 * background is set on it.
 */
public final class StartPageHelper {
    public final MainActivity activity;
    public final boolean page;

    public StartPageHelper(MainActivity activity, boolean page) {
        this.activity = activity;
        this.page = page;
    }

    public final void showPage(boolean setRandomBackground) {
        activity.showStartPage(setRandomBackground);
    }
}
