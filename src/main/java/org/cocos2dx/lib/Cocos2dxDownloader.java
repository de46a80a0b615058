package org.cocos2dx.lib;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Java side of the native library's downloader: the native code creates downloaders and tasks
 * through the static methods, each task runs as an HttpDownloadTask on this downloader's threads,
 * and progress and results go back through the native methods. Names and signatures are the ones
 * the native code binds to.
 */
public class Cocos2dxDownloader {
    private static Context context;

    private final int id;
    private final ExecutorService executor;
    private final ConcurrentHashMap<Integer, HttpDownloadTask> tasks = new ConcurrentHashMap<>();

    private Cocos2dxDownloader(int id, int maxProcessingTasks) {
        this.id = id;
        this.executor = Executors.newFixedThreadPool(Math.max(1, maxProcessingTasks));
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Cocos2dxDownloader createDownloader(int id, int timeoutInSeconds, String tempFileSuffix,
                                                      int maxProcessingTasks) {
        return new Cocos2dxDownloader(id, maxProcessingTasks);
    }

    /**
     * An empty path asks for the response text, otherwise the body is saved to path.
     */
    public static void createTask(Cocos2dxDownloader downloader, int taskId, String url, String path,
                                  String[] header) {
        HttpDownloadTask task = new HttpDownloadTask(downloader, downloader.id, taskId, url, path);
        downloader.tasks.put(taskId, task);
        downloader.executor.execute(task);
    }

    public static void cancelAllRequests(Cocos2dxDownloader downloader) {
        for (HttpDownloadTask task : downloader.tasks.values()) {
            task.cancel();
        }
        downloader.tasks.clear();
        downloader.executor.shutdown();
    }

    /**
     * Reports the end of a task: errCode 0 on success, with the response bytes of a text request.
     */
    public void onFinish(int taskId, int errCode, String errStr, byte[] data) {
        tasks.remove(taskId);
        nativeOnFinish(id, taskId, errCode, errStr, data);
    }

    static native void nativeOnProgress(int id, int taskId, long dl, long dlnow, long dltotal);

    native void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data);
}
