/*
 * Mutable status record handed to DownloadCallback, taken from a netty Recycler pool rather than
 * created with new. A caller gets one with obtain, fills it through the setters, passes it on, and
 * then calls reset. reset clears every field and returns the object to the pool, so any reference
 * held after reset may see the object refilled by a later obtain.
 */
package app.download;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Date;

/**
 * 下载文件信息
 */
public final class DownloadStatus implements Serializable {

    public String errorText;

    public String packageName;

    public String localFile;

    public String url;

    public String state;

    public boolean success;

    public boolean forced;

    public String md5;

    public String[] description;

    public Date publishedTime;

    public int errorCode;

    public int version;

    public long currentSize;

    public long totalSize;

    /**
     * Kept out of fastjson output and input, so only the status fields are written as JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DownloadStatus> recyclerHandle;

    public static final Recycler RECYCLER = new Recycler() {
        @Override
        public final Object newObject(Handle handle) {
            DownloadStatus s = new DownloadStatus();
            s.recyclerHandle = handle;
            return s;
        }
    };

    /**
     * Returns a pooled instance, either new or previously reset. Reused instances come back with
     * every field at its default.
     */
    public static DownloadStatus obtain() {
        return (DownloadStatus) RECYCLER.get();
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getState() {
        return this.state;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final void reset() {
        state = null;
        success = false;
        errorCode = 0;
        errorText = null;
        url = null;
        packageName = null;
        totalSize = 0;
        currentSize = 0;
        forced = false;
        localFile = null;
        md5 = null;
        description = null;
        version = 0;
        publishedTime = null;
        // An instance built outside the recycler has no handle, so it is cleared but not pooled.
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    public final void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public final void setDescription(String[] description) {
        this.description = description;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public final void setForced(boolean forced) {
        this.forced = forced;
    }

    public final void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public final void setMd5(String md5) {
        this.md5 = md5;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final void setPublishedTime(Date publishedTime) {
        this.publishedTime = publishedTime;
    }

    public final void setState(String state) {
        this.state = state;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setVersion(int version) {
        this.version = version;
    }
}
