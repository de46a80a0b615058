package app.archive;

/**
 * Receives download lifecycle events: start, each written chunk, then completion.
 */
public interface TaskCallback {
    /**
     * 下载开始回调
     */
    void onStart();

    /**
     * 下载进度回调
     *
     * @param length 下载的实际长度
     */
    void onProgress(int length);

    /**
     * 下载完成回调
     */
    void onComplete();
}
