/*
 * Drives a StartPage from archive-task events. A start loads the activity's main page and queues
 * message 4 after one second. Progress is posted as code 3 for a local install or code 2
 * otherwise. Completion runs the UI update check with true.
 */
package app.plugin;

import android.os.Handler;
import android.util.Log;

import app.archive.TaskCallback;

import com.peldatix.MainActivity;

public final class LoadMainPageCallback implements TaskCallback {
    public final StartPage core;
    public final boolean isLocalInstall;

    @Override
    public final void onStart() {
        Log.e("PluginCore", "onUnzipCompleted=====" + Thread.currentThread().getName());
        MainActivity activity = core.activity;
        // With no activity nothing happens, not even the delayed message.
        if (activity != null) {
            activity.loadMainPage();
            Handler handler = core.handler;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(4, 1000L);
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        StartPage.sendMessage(core, this.isLocalInstall ? 3 : 2, progress);
    }

    @Override
    public void onComplete() {
        StartPage.checkUiUpdate(core, true);
    }

    public LoadMainPageCallback(StartPage core, boolean isLocalInstall) {
        this.core = core;
        this.isLocalInstall = isLocalInstall;
    }
}
