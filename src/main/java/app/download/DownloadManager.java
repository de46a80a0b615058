/*
 * Downloads app packages and opens them for installation, reporting each step to a
 * DownloadCallback as a pooled DownloadStatus. install records a DownloadTask under its URL in
 * tasks and posts message 0 to the worker, which builds a DownloadParameter and hands it to the
 * DownloadEnqueuer. The enqueuer calls back onProgress and onFinish, which look the task up again
 * by URL. A successful finish either calls startInstall at once or waits for onUsbDeviceAttached
 * to post message 1. startInstall opens the local file with the package-archive MIME type and sets
 * currentTask, and a matching package event later reports INSTALLED. The tasks map and currentTask
 * are the state shared by these paths.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.archive.DownloadCache;
import app.archive.FileUtils;
import app.briberia.PackageEvent;
import app.briberia.PackageMonitor;
import app.briberia.PackageStateListener;

import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import download.DownloadEnqueuer;
import com.draronex.diagnostic.download.DownloadListener;

import java.util.HashMap;
import java.util.Locale;

public final class DownloadManager extends WorkerMachine implements download.DownloadCallback, PackageStateListener {

    /**
     * Constructed with this manager as its callback, so its download events arrive in onProgress
     * and onFinish here.
     */
    public DownloadEnqueuer downloader;

    public DownloadCallback callback;

    /**
     * Keyed by download URL. A second install of the same URL replaces the earlier task. Entries
     * are removed once startInstall has tried to open the file, or once a package event confirms
     * the install.
     */
    public HashMap<String, DownloadTask> tasks;

    public Context context;

    public PackageMonitor packageMonitor;

    /**
     * The task last passed to startInstall. onPackageEvent acts only while it is set, and it is
     * cleared when opening the file fails or the install is confirmed.
     */
    public DownloadTask currentTask;

    @Override
    public boolean startAndReport() {
        // The contains check under the list's lock keeps repeated starts from registering this
        // listener twice.
        synchronized (packageMonitor.stateListeners) {
            if (!packageMonitor.stateListeners.contains(this)) {
                packageMonitor.stateListeners.add(this);
            }
        }
        return super.startAndReport();
    }

    @Override
    public void stop() {
        // Unregistering before the worker stops means package events no longer reach a stopped
        // manager.
        synchronized (packageMonitor.stateListeners) {
            if (packageMonitor.stateListeners.contains(this)) {
                packageMonitor.stateListeners.remove(this);
            }
        }
        super.stop();
    }

    public DownloadManager(Context context, PackageMonitor packageMonitor, DownloadCallback callback) {
        super("App_D_I_$1");
        this.context = context;
        downloader = new DownloadEnqueuer(this);
        this.callback = callback;
        tasks = new HashMap();
        this.packageMonitor = packageMonitor;
    }

    /**
     * Downloads the app package at url (message 0). It is installed as soon as the download ends,
     * unless deferInstall is set; onUsbDeviceAttached then installs it later, e.g. once the user
     * has allowed installs from this app.
     */
    public final void install(String url, boolean deferInstall) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The flag is stored inverted: install(url, true) gives installAutomatically false, so
        // onFinish reports the download but does not call startInstall.
        DownloadTask task = new DownloadTask(url, !deferInstall);
        // The task is stored before the message is posted, so onProgress and onFinish can find it
        // by the URL that the notification carries.
        tasks.put(url, task);
        post(0, task);
    }

    /** Sends task to the worker as message what (0 download, 1 install). */
    private void post(int what, DownloadTask task) {
        // Any exception while getting the handler or sending is printed and swallowed. The task
        // then stays in tasks with no download queued.
        try {
            Handler handler = getHandler();
            Message message = handler.obtainMessage(what);
            message.obj = task;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the task downloaded for key (any task when key is empty) unless delayed.
     */
    public final void onUsbDeviceAttached(String key, boolean delayed) {

        if (TextUtils.isEmpty(key)) {
            if (tasks.size() == 0) {
                return;
            }
            // With an empty key the first key in HashMap iteration order is taken, and that order
            // is unspecified, so with several pending tasks any one of them may be installed.
            key = tasks.keySet().iterator().next();
        }

        if (!tasks.containsKey(key)) {
            return;
        }

        DownloadTask task = tasks.get(key);
        if (task == null) {
            return;
        }
        // When delayed is true nothing is posted, and the task stays in tasks for a later call.
        if (!delayed) {
            post(1, task);
        }
    }

    /**
     * Runs on the worker. Message 0 queues the download, 1 opens the file for install, and 2
     * reports a successful DOWNLOADED status built from the task's own fields, with sizes of zero.
     */
    @Override
    public final void processMessage(Message msg) {
        DownloadStatus status;
        DownloadTask task;

        switch (msg.what) {
            case 0:
                task = (DownloadTask) msg.obj;

                DownloadParameter parameter = createDownloadParameter(task);

                // If the enqueuer refuses the parameter, a failed DOWNLOADED status with error
                // 30102 is reported. The task is not removed from tasks.
                if (!this.downloader.enqueue(parameter)) {
                    status = DownloadStatus.obtain();
                    status.setErrorCode(30102);
                    status.setErrorText("add download task failed.");
                    status.setPackageName(task.getPackageName());
                    status.setCurrentSize(0L);
                    status.setState("DOWNLOADED");
                    status.setSuccess(false);
                    status.setTotalSize(0L);
                    status.setUrl(task.getUrl());
                    notifyCallback(status);
                    // reset returns the pooled status for reuse, so it must come after the
                    // callback has returned.
                    status.reset();
                }
                break;

            case 1:
                task = (DownloadTask) msg.obj;
                startInstall(task);
                break;

            case 2:
                task = (DownloadTask) msg.obj;
                status = DownloadStatus.obtain();
                status.setErrorCode(0);
                status.setErrorText("");
                status.setPackageName(task.getPackageName());
                status.setCurrentSize(0L);
                status.setState("DOWNLOADED");
                status.setSuccess(true);
                status.setTotalSize(0L);
                status.setUrl(task.getUrl());
                status.setMd5(task.getMd5());
                status.setDescription(task.getDescription());
                status.setPublishedTime(task.getPublishedTime());
                status.setVersion(task.getVersion());
                notifyCallback(status);
                status.reset();
                break;
        }
    }

    private DownloadParameter createDownloadParameter(DownloadTask task) {

        String path = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String fileName = DownloadCache.fileNameFromUrl(task.getUrl());
        // a ".tar" download is stored locally under an ".apk" name
        if (fileName.toLowerCase(Locale.ENGLISH).indexOf(".tar") > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".apk";
        }
        String localFile = new StringBuilder().append(path).append("/").append(fileName).toString();

        DownloadParameter parameter = new DownloadParameter();
        parameter.setServiceName("UserDefined");
        // Only the directory and URL go to the downloader. startInstall handles the case where the
        // file ends up under the URL-derived name rather than at localFile.
        parameter.setTargetDir(path);
        parameter.setUrls(new String[]{task.getUrl()});
        // A localFile already set on the task is kept. Otherwise the path computed above is used.
        if (TextUtils.isEmpty(task.getLocalFile())) {
            task.setLocalFile(localFile);
        }

        // A checksum is passed only when the task has one.
        if (!TextUtils.isEmpty(task.getMd5())) {
            parameter.setMd5s(new String[]{task.getMd5()});
        }

        return parameter;
    }

    public final void startInstall(DownloadTask task) {

        // Set before any file checks, so it stays set even when the early return below leaves the
        // task unopened.
        currentTask = task;

        // If localFile is missing, the file is looked for under the name derived from the URL.
        // Example: localFile "pkg.apk" is missing but "pkg.tar" exists, so "pkg.tar" is moved to
        // "pkg.apk". If neither file exists, the method returns with no report.
        if (!FileUtils.isPathExists(task.getLocalFile())) {
            String path = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String cacheFile = new StringBuilder().append(path).append("/").append(DownloadCache.fileNameFromUrl(task.getUrl())).toString();
            if (!FileUtils.isPathExists(cacheFile)) {
                return;
            } else {
                // Clears anything at the target path before the cached file is moved there.
                FileUtils.deletePath(task.getLocalFile());
                FileUtils.replaceFile(cacheFile, task.getLocalFile());
                FileUtils.deletePath(cacheFile);
            }
        }

        String uri = "file://" + task.getLocalFile();
        // Success here only means the open call reported success. The install itself is confirmed
        // later by a package event in onPackageEvent.
        boolean success = !TextUtils.isEmpty(uri)
                && AppHelper.openUri(uri, "application/vnd.android.package-archive", packageMonitor.context);
        // When the file could not be opened, a failed INSTALLED status with error 10130 is
        // reported, and the task is dropped with currentTask cleared.
        if (!success) {
            DownloadStatus status = DownloadStatus.obtain();
            status.setErrorCode(10130);
            status.setErrorText("");
            status.setPackageName(currentTask.getPackageName());
            status.setCurrentSize(0L);
            status.setState("INSTALLED");
            status.setSuccess(false);
            status.setTotalSize(0L);
            status.setUrl(currentTask.getUrl());
            notifyCallback(status);
            status.reset();
            tasks.remove(currentTask.getUrl());
            currentTask = null;
        } else {
            // On success the task leaves the map, but currentTask is kept so onPackageEvent can
            // still match the installed package.
            tasks.remove(currentTask.getUrl());
        }
    }

    /**
     * Delivers synchronously. With no callback the status is dropped. Every caller resets the
     * status right after, so a callback must copy any values it wants to keep.
     */
    public final void notifyCallback(DownloadStatus status) {
        if (this.callback != null) {
            callback.onDownloadStatusChanged(status);
        }
    }

    @Override
    public void onPackageEvent(PackageEvent event) {

        // An added, changed or replaced package is credited to the current task only when its name
        // is the package name in the task's file; the event's own name is reported.
        if (currentTask == null) {
            return;
        }

        DownloadStatus status;
        String packageName;
        // Only added, changed and replaced events are handled. Any other state, such as a removal,
        // is ignored.
        switch (event.getState()) {
            case "PACKAGE_ADDED":
            case "PACKAGE_CHANGED":
            case "PACKAGE_REPLACED":
                // getPackageArchiveInfo returns null when the file cannot be parsed, and the event
                // is then ignored.
                PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(currentTask.getLocalFile(), 0);
                if (archive == null || !TextUtils.equals(archive.packageName, event.getPackageName())) {
                    return;
                }

                status = DownloadStatus.obtain();
                status.setErrorCode(0);
                status.setErrorText("");

                packageName = event.getPackageName();

                status.setPackageName(packageName);
                status.setCurrentSize(0L);
                status.setState("INSTALLED");

                status.setSuccess(true);
                status.setTotalSize(0L);
                status.setUrl(currentTask.getUrl());
                notifyCallback(status);
                status.reset();
                // After reporting, the local file is deleted and currentTask is cleared, so later
                // events for the same package are ignored.
                FileUtils.deletePath(currentTask.getLocalFile());
                tasks.remove(currentTask.getUrl());
                currentTask = null;
                break;

        }
    }

    @Override
    public void onDownloadFinished(com.draronex.diagnostic.download.DownloadTask task) {
    }

    @Override
    public void onProgress(com.draronex.diagnostic.download.DownloadTask task, DownloadNotification notification) {

        String url = notification.getUrl();
        DownloadTask t = tasks.get(url);
        DownloadStatus status = DownloadStatus.obtain();
        status.setErrorCode(0);
        status.setErrorText("");
        status.setPackageName(t != null ? t.getPackageName() : status.getPackageName());
        status.setCurrentSize(notification.getCurrentSize());
        status.setState("DOWNLOADING");
        status.setSuccess(true);
        status.setTotalSize(notification.getTotalSize());
        status.setUrl(notification.getUrl());
        notifyCallback(status);
        status.reset();
    }

    @Override
    public void onStart(com.draronex.diagnostic.download.DownloadTask task, DownloadNotification notification) {
    }

    @Override
    public void onFinish(com.draronex.diagnostic.download.DownloadTask task, DownloadNotification notification) {

        String url = notification.getUrl();
        DownloadTask t = tasks.get(url);
        DownloadStatus status = DownloadStatus.obtain();
        status.setErrorCode(notification.getErrorCode());
        status.setErrorText(notification.getErrorText());
        status.setPackageName(t.getPackageName());
        status.setCurrentSize(notification.getCurrentSize());
        status.setState("DOWNLOADED");
        // Success needs both no cancel and no error. For example, a canceled download with no
        // error is reported as a failure.
        status.setSuccess(!notification.isCanceled() && !notification.isHasError());
        status.setTotalSize(notification.getTotalSize());
        status.setUrl(notification.getUrl());
        status.setForced(t.isForced());
        status.setLocalFile(t.getLocalFile());
        status.setMd5(t.getMd5());
        status.setDescription(t.getDescription());
        status.setPublishedTime(t.getPublishedTime());
        status.setVersion(t.getVersion());
        // Read before reset, because reset sets success back to false.
        boolean success = status.isSuccess();
        notifyCallback(status);
        status.reset();

        // A successful task with deferred install stays in tasks until onUsbDeviceAttached posts
        // message 1 for it.
        if (success && t.isInstallAutomatically()) {
            startInstall(t);
        }
    }
}
