/*
 * Request for a download, read from and written to JSON with fastjson. It holds a list of URLs
 * with optional matching MD5 checksums, credentials, version info, a target directory and a CDN
 * Strategy. The fetchMD5 variants pick a checksum by position or by URL, and
 * getDownloadNotification builds a starting notification for the first URL.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import pinyin.ArrayUtils;

import java.io.Serializable;

/**
 * 下载参数实体
 */
public class DownloadParameter implements Serializable {
    private String username;
    private String password;
    /**
     * urls and md5s are parallel arrays, with md5s[i] belonging to urls[i]. MD5 lookups by index
     * or by URL give null when the two lengths differ.
     */
    private String[] urls;
    private String destVersion; // 软件新版本
    private String originVersion; // 软件当前版本
    private String[] md5s;
    private boolean showProgress;
    // 目标目录
    private String targetDir;
    private boolean partialUpdate;
    private String userState;
    private String serviceName;
    private Strategy StrategyInfo;

    public static DownloadParameter parseFromJson(String jsonString) {
        return JSON.parseObject(jsonString, DownloadParameter.class);
    }

    public String fetchMD5() {
        // Unlike the other overloads, this one needs no URLs and ignores length mismatches. It
        // returns the first MD5 whenever the array is non-empty.
        if (ArrayUtils.isEmpty(md5s)) {
            return null;
        }
        return md5s[0];
    }

    public String fetchMD5(int urlIndex) {
        if (!isValid()) {
            return null;
        }

        if (md5s == null || md5s.length == 0) {
            return null;
        }

        if (md5s.length != urls.length) {
            // 如果md5和url对应不上，则直接忽略MD5
            return null;
        }

        // urlIndex is not range-checked, so an index outside 0..urls.length-1 throws
        // ArrayIndexOutOfBoundsException.
        String md5 = md5s[urlIndex];
        return md5;
    }

    public String fetchMD5(String url) {
        if (!isValid()) {
            return null;
        }

        if (md5s == null || md5s.length == 0) {
            return null;
        }

        if (md5s.length != urls.length) {
            // 如果md5和url对应不上，则直接忽略MD5
            return null;
        }

        int index = -1;
        // Linear search for the first exact match. With urls {u1, u2} and md5s {m1, m2}, asking
        // for u2 gives index 1 and returns m2. An unknown URL returns null.
        for (int i = 0; i < urls.length; ++i) {
            if (urls[i].equals(url)) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            return null;
        }

        String md5 = md5s[index];
        return md5;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public DownloadNotification getDownloadNotification(String state) {

        // A plain new instance with no pool handle, so calling recycle on it does nothing. The URL
        // is taken from urls[0], so the parameter must be valid first.
        DownloadNotification downloadNotification = new DownloadNotification();
        downloadNotification.setUrl(getUrls()[0]);
        downloadNotification.setCanceled(false);
        downloadNotification.setErrorCode(0);
        downloadNotification.setErrorText(null);
        downloadNotification.setHasError(false);
        downloadNotification.setServiceName(this.getServiceName());
        downloadNotification.setTotalSize(0);
        downloadNotification.setCurrentSize(0);
        downloadNotification.setProgress(0);
        downloadNotification.setUserState(this.getUserState());
        downloadNotification.setState(state);
        return downloadNotification;
    }

    public String[] getMd5s() {
        return md5s;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public String getPassword() {
        return password;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Strategy getStrategyInfo() {
        return StrategyInfo;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public String[] getUrls() {
        return urls;
    }

    public String getUserState() {
        return userState;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isValid() {
        // Only the URLs are checked; an empty or missing md5s array still counts as valid.
        return urls != null && urls.length > 0;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public void setMd5s(String[] md5s) {
        this.md5s = md5s;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setStrategyInfo(Strategy StrategyInfo) {
        this.StrategyInfo = StrategyInfo;
    }

    public void setTargetDir(String s) {
        // Drops a single trailing slash, so /sdcard/dl/ becomes /sdcard/dl while dl// becomes dl/.
        // A null argument throws NullPointerException.
        if (s.endsWith("/")) {
            this.targetDir = s.substring(0, s.length() - 1);
        } else {
            this.targetDir = s;
        }
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Serialises every field exposed by a getter. toString() returns the same string without the password.
     */
    public String toJson() {
        return JSON.toJSONString(this);
    }

    @NonNull
    @Override
    public String toString() {
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getExcludes().add("password");
        return JSON.toJSONString(this, filter);
    }
}
