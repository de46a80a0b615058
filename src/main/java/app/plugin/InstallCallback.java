/*
 * Forwards archive-task events to a StartPage: a start triggers its UI update check with false,
 * progress is posted as message code 1 with the percent, and completion does nothing.
 */
package app.plugin;

import app.archive.TaskCallback;

// 安装回调类
public final class InstallCallback implements TaskCallback {
    public final StartPage core;

    @Override
    public final void onStart() {
        StartPage.checkUiUpdate(core, false);
    }

    @Override
    public final void onProgress(int progress) {
        StartPage.sendMessage(core, 1, progress);
    }

    @Override
    public void onComplete() {

    }

    public InstallCallback(StartPage core) {
        this.core = core;
    }
}
