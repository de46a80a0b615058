/*
 * One entry of a partial-update reply. Each private field is bound by @JSONField to a capitalised
 * JSON key, such as Id, PackageCode, OriginVersion, DestVersion, URLs, MD5, FileSize and Status.
 * Getters and setters expose each field with no conversion. FileSize, Status and the timestamps
 * stay as strings, so callers parse them if they need numbers or dates.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

public class PartialUpdateResult {

    /**
     * The JSON key differs in case from the field name, so keep the annotation when renaming a
     * field.
     */
    @JSONField(name = "Id")
    private String id;
    @JSONField(name = "Name")
    private String name;
    @JSONField(name = "PackageCode")
    private String packageCode;
    @JSONField(name = "Culture")
    private String culture;
    @JSONField(name = "DestVersion")
    private String destVersion;
    @JSONField(name = "OriginVersion")
    private String originVersion;
    @JSONField(name = "OriginIndexUrl")
    private String originIndexUrl;
    @JSONField(name = "DestIndexUrl")
    private String destIndexUrl;
    @JSONField(name = "Url")
    private String url;
    @JSONField(name = "FullUrl")
    private String fullUrl;
    /**
     * Bound to the key "MD5"; its accessors are named getmD5 and setmD5.
     */
    @JSONField(name = "MD5")
    private String mD5;
    /**
     * Held as text. Numeric checks against a downloaded file's length need parsing first.
     */
    @JSONField(name = "FileSize")
    private String fileSize;
    @JSONField(name = "Status")
    private String status;
    @JSONField(name = "CreatedTime")
    private String createdTime;
    @JSONField(name = "UpdatedTime")
    private String updatedTime;
    @JSONField(name = "Category")
    private String category;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public String getCulture() {
        return culture;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public String getOriginIndexUrl() {
        return originIndexUrl;
    }

    public String getDestIndexUrl() {
        return destIndexUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getmD5() {
        return mD5;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getCategory() {
        return category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setOriginIndexUrl(String originIndexUrl) {
        this.originIndexUrl = originIndexUrl;
    }

    public void setDestIndexUrl(String destIndexUrl) {
        this.destIndexUrl = destIndexUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
