/*
 * Download progress and result message passed on as a ServiceInvokeNotification, carrying sizes,
 * progress, versions, MD5, state and a DownloadLog. Instances from newInstance come from a Netty
 * Recycler pool and go back to it through onRecycle. Instances built with the constructor or
 * parsed from JSON have no pool handle and are never pooled. The string constants name state
 * values.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import io.netty.util.Recycler;

public class DownloadNotification extends ServiceInvokeNotification {

    public static final String DOWNLOAD_STATE_START = "START";
    public static final String DOWNLOAD_STATE_PROGRESS = "PROGRESS";
    public static final String DOWNLOAD_STATE_FINISH = "FINISH";
    public static final String DOWNLOAD_STATE_END = "END";
    public static final String DOWNLOAD_STATE_RECORD = "STATE_RECORD";
    /**
     * Pool of reusable notifications. newObject runs only when the pool has no free instance, and
     * it stores the handle that later lets that instance go back to the pool.
     */
    private static final Recycler<DownloadNotification> RECYCLER = new Recycler<DownloadNotification>() {
        @Override
        protected DownloadNotification newObject(Handle<DownloadNotification> handle) {
            DownloadNotification notification = new DownloadNotification();
            notification.recyclerHandle = handle;
            return notification;
        }
    };

    private long totalSize;
    private long currentSize;
    private String url;
    private int progress;
    private String progressText;
    // 是否显示进度
    private boolean showProgress;
    private String destVersion;
    private String originVersion;
    private boolean partialUpdate;
    private String md5;
    private String state;
    private String userState;
    /**
     * Left out of JSON in both directions, so the pool handle is neither written out nor set when
     * parsing.
     */
    @JSONField(deserialize = false,serialize = false)
    private Recycler.Handle<DownloadNotification> recyclerHandle;
    private boolean install;
    private String targetPath;
    private DownloadLog downloadLog;
    private boolean isfinish;

    public DownloadNotification() {

    }

    public static DownloadNotification newInstance() {
        // The returned object may be a recycled one. onRecycle clears only the sizes and URL, so
        // progress, state, versions, the log and the other fields keep values from the previous
        // use unless the caller sets them.
        return RECYCLER.get();
    }

    public static DownloadNotification parseFromJson(String jsonString) {
        // Parsed objects are separate from the pool: their handle stays null, so recycle on them
        // is a no-op.
        DownloadNotification notification = JSON.parseObject(jsonString, DownloadNotification.class);
        return notification;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public DownloadLog getDownloadLog() {
        return downloadLog;
    }

    public String getMd5() {
        return md5;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public String getState() {
        return state;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getUrl() {
        return url;
    }

    public String getUserState() {
        return userState;
    }

    public boolean isInstall() {
        return install;
    }

    public boolean isIsfinish() {
        return isfinish;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    @Override
    public void onRecycle() {
        totalSize = 0;
        currentSize = 0;
        url = null;
        // Instances without a handle go back to no pool. Any exception from the Recycler is
        // printed and swallowed, so the caller carries on.
        if (recyclerHandle != null) {
            try {
                recyclerHandle.recycle(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void recycle() {
        // Only pooled instances pass on to the base class recycle. For one made with new or by
        // parsing, the call does nothing.
        if (null == recyclerHandle) {
            //新创建的对象是不能够被重复回收的
            return;
        }
        super.recycle();
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public void setDownloadLog(DownloadLog downloadLog) {
        this.downloadLog = downloadLog;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }
}
