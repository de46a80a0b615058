/*
 * Maps a paged list response of ECU files into private fields with getters and setters. Each
 * @JSONField gives the capitalised JSON key, so the Java names stay camel case while the wire keys
 * keep their own form. It holds the page index and size, the total, a timestamp, the renew time, a
 * session ID, the list of EcuFilesDTO entries and the sort fields. Each sort field names a field
 * and an order.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * ECU数据结果
 */
public class ECUDataListResult {

    @JSONField(name = "PageIndex")
    private Integer pageIndex;
    @JSONField(name = "PageSize")
    private Integer pageSize;
    @JSONField(name = "RenewTime")
    private Integer renewTime;
    @JSONField(name = "SessionID")
    private Object sessionID;
    /**
     * Primitive long, so a missing Timestamp reads as 0 rather than null, unlike the boxed Integer
     * fields beside it.
     */
    @JSONField(name = "Timestamp")
    private long timestamp;
    /**
     * A boxed Integer, like pageIndex, pageSize and renewTime, so each can be null and needs a
     * check before it is unboxed into an int.
     */
    @JSONField(name = "Total")
    private Integer total;
    /**
     * Null until set. The getter and setter pass this list by reference, so changes made through
     * the getter alter this object.
     */
    @JSONField(name = "EcuFiles")
    private List<EcuFilesDTO> ecuFiles;
    @JSONField(name = "SortFields")
    private List<SortFieldsDTO> sortFields;

    public List<EcuFilesDTO> getEcuFiles() {
        return ecuFiles;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getRenewTime() {
        return renewTime;
    }

    public Object getSessionID() {
        return sessionID;
    }

    public List<SortFieldsDTO> getSortFields() {
        return sortFields;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Integer getTotal() {
        return total;
    }

    public void setEcuFiles(List<EcuFilesDTO> ecuFiles) {
        this.ecuFiles = ecuFiles;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setRenewTime(Integer renewTime) {
        this.renewTime = renewTime;
    }

    public void setSessionID(Object sessionID) {
        this.sessionID = sessionID;
    }

    public void setSortFields(List<SortFieldsDTO> sortFields) {
        this.sortFields = sortFields;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * Static nested, so fastjson can create entries without an outer instance. Each entry
     * describes one file with its category, status, full URL, and creator and modification fields.
     */
    public static class EcuFilesDTO {
        @JSONField(name = "Category")
        private String category;
        /**
         * The creation and modification times arrive as strings and are not parsed into dates
         * here.
         */
        @JSONField(name = "CreatedTime")
        private String createdTime;
        @JSONField(name = "Creator")
        private String creator;
        @JSONField(name = "FileName")
        private String fileName;
        /**
         * Boxed, so a missing FileStatus stays null.
         */
        @JSONField(name = "FileStatus")
        private Integer fileStatus;
        @JSONField(name = "FullUrl")
        private String fullUrl;
        @JSONField(name = "Id")
        private Integer id;
        @JSONField(name = "LastModificationTime")
        private String lastModificationTime;
        @JSONField(name = "LastModifier")
        private String lastModifier;
        /**
         * Primitive boolean mapped from LocalExists, so it reads false when the key is absent.
         */
        @JSONField(name = "LocalExists")
        private boolean localExists;
        @JSONField(name = "Remark")
        private String remark;

        public String getCategory() {
            return category;
        }

        public String getCreatedTime() {
            return createdTime;
        }

        public String getCreator() {
            return creator;
        }

        public String getFileName() {
            return fileName;
        }

        public Integer getFileStatus() {
            return fileStatus;
        }

        public String getFullUrl() {
            return fullUrl;
        }

        public Integer getId() {
            return id;
        }

        public String getLastModificationTime() {
            return lastModificationTime;
        }

        public String getLastModifier() {
            return lastModifier;
        }

        public String getRemark() {
            return remark;
        }

        /**
         * Uses the is-prefix bean form for the primitive boolean field.
         */
        public boolean isLocalExists() {
            return localExists;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setCreatedTime(String createdTime) {
            this.createdTime = createdTime;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFileStatus(Integer fileStatus) {
            this.fileStatus = fileStatus;
        }

        public void setFullUrl(String fullUrl) {
            this.fullUrl = fullUrl;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setLastModificationTime(String lastModificationTime) {
            this.lastModificationTime = lastModificationTime;
        }

        public void setLastModifier(String lastModifier) {
            this.lastModifier = lastModifier;
        }

        public void setLocalExists(boolean localExists) {
            this.localExists = localExists;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    /**
     * One sort entry: a field name and a boxed Integer order, both read from capitalised keys.
     */
    public static class SortFieldsDTO {
        @JSONField(name = "Field")
        private String field;
        @JSONField(name = "Order")
        private Integer order;

        public String getField() {
            return field;
        }

        public Integer getOrder() {
            return order;
        }

        public void setField(String field) {
            this.field = field;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }
    }
}
