/*
 * Describes one download by URL, together with whether it should be opened for install as soon as
 * it has downloaded. Only localFile can be changed after construction. The package name, checksum,
 * version, description and publish time have no setters here, so they hold their defaults unless
 * filled in some other way.
 */
package app.download;

import java.io.Serializable;
import java.util.Date;

/**
 * 下载任务
 */
public final class DownloadTask implements Serializable {

    private String packageName;

    /**
     * Filled in by DownloadManager when the download is queued, unless a value is already set.
     */
    private String localFile;

    private String url;

    private boolean forced;

    private String[] description;

    private String md5;

    private Date publishedTime;

    private int version;

    /**
     * Decides whether DownloadManager.onFinish calls startInstall itself.
     */
    private boolean installAutomatically;

    public DownloadTask(String url, boolean installAutomatically) {
        this.url = url;
        this.installAutomatically = installAutomatically;
    }

    public final String[] getDescription() {
        return this.description;
    }

    public final String getLocalFile() {
        return this.localFile;
    }

    public final String getMd5() {
        return this.md5;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final Date getPublishedTime() {
        return this.publishedTime;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getVersion() {
        return this.version;
    }

    public final boolean isForced() {
        return this.forced;
    }

    public final boolean isInstallAutomatically() {
        return this.installAutomatically;
    }

    public final void setLocalFile(String localFile) {
        this.localFile = localFile;
    }
}
