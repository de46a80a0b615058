package app.download;

/**
 * 下载状态回调接口
 */
public interface DownloadCallback {

    /**
     * 下载状态改变事件处理器
     *
     * @param status
     */
    void onDownloadStatusChanged(DownloadStatus status);
}
