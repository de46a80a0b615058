/*
 * Holds one download's URL, destination path, credentials and byte counts; DownloadCache reads,
 * advances and stores it as JSON between sessions.
 */
package app.archive;

import io.netty.util.internal.StringUtil;

import java.io.Serializable;
import java.util.Date;

public final class DownloadInfo implements Serializable {

    private String url;
    private String targetPath;
    private String hash;
    private String password;
    private String username;
    private long totalSize;
    private long currentSize;
    private Date lastWriteTime;

    public final long getCurrentSize() {
        return currentSize;
    }

    public final String getTargetPath() {
        return targetPath;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Usable only with a non-empty URL and 0 ≤ currentSize ≤ totalSize; e.g. current 600 over
     * total 500 fails, so DownloadCache rejects further writes once the count overruns.
     */
    public final boolean isValid() {
        return !StringUtil.isNullOrEmpty(url) && totalSize >= 0L && currentSize >= 0L && totalSize >= currentSize;
    }

    public final void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    /**
     * Cleared fields become "" rather than null.
     */
    public final void clearHash() {
        hash = "";
    }

    public final void clearPassword() {
        password = "";
    }

    public final void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void clearUsername() {
        username = "";
    }

}
