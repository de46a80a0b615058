package update;

import android.util.Log;

import app.network.DownloadCallback;

import app.archive.FileUtils;
import app.archive.TaskCallback;

/**
 * Download progress is halved to 0–50, and unzipping then continues from 50 to 100.
 */
public final class OnlineUiDownloadCallback extends DownloadCallback {

    public final UiUpdater owner;
    public final UiUpdater.UiPackageInfo info;
    public final String targetPath;
    public final TaskCallback listener;

    public OnlineUiDownloadCallback(UiUpdater owner, UiUpdater.UiPackageInfo info, String targetPath, TaskCallback listener){
        this.owner = owner;
        this.info = info;
        this.targetPath = targetPath;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(String downloadedPath) {
        Log.i(UiUpdater.TAG, "online ui download completed. " + info.version);
        // The finished file is moved to the final path without the ".temp" suffix before
        // extraction.
        FileUtils.replaceFile(downloadedPath, targetPath);
        info.path = targetPath;
        owner.unzipUi(info, 50, listener);
    }

    @Override
    public final void onError(Exception exception) {
        Log.i(UiUpdater.TAG, "online ui download error. " + info.version + ", " + exception.getMessage());
        TaskCallback l = listener;
        if (l != null) {
            l.onComplete();
        }
    }

    @Override
    public final void onProgress(int progress, double percent, long speed) {
        TaskCallback l = listener;
        if (l != null) {
            l.onProgress(progress / 2);
        }
    }
}
