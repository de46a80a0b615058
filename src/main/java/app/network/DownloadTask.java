/*
 * Mutable settings for one download, read and updated by ResumingDownloader.
 */
package app.network;

public final class DownloadTask {
    public int bufferSize;
    public String localPath;
    public String url;
    public int deletePath;
    public int retryCount; // retry count

}
