/*
 * Holds one feedback submission: contact number, feedback text, question type, a path, and a list
 * of attached files. Each attachment is a nested FileList entry with an id, an upload status, and
 * two path strings. The class has only private fields with getters and setters. A JSON library or
 * caller can therefore fill it and read it back property by property.
 */
package com.draronex.dcloud.models;

import java.util.List;

public class FeedbackBean {


    /**
     * contactNum : 联系电话
     * feedbackContent : 反馈内容
     * questionType : 问题类型
     */

    private String contactNum;
    private String feedbackContent;
    private String questionType;
    /**
     * A path string for the whole submission. It is separate from the per-attachment paths in
     * FileList.
     */
    private String path;
    /**
     * Stays null until setFileList is called. The list passed in is stored as given, not copied.
     */
    private List<FileList> fileList;

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.feedbackContent = feedbackContent;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileList(List<FileList> fileList) {
        this.fileList = fileList;
    }

    public String getContactNum() {
        return contactNum;
    }

    public String getFeedbackContent() {
        return feedbackContent;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getPath() {
        return path;
    }

    public List<FileList> getFileList() {
        return fileList;
    }

    /**
     * One attached file in a feedback submission, keyed by its id string.
     */
    public static class FileList {
        /**
         * id : 唯一字符串
         */

        private String id;

        /**
         * 上传结果
         */
        private Boolean status;

        /**
         * Holds a second path string beside path. Nothing here derives one from the other, so each
         * must be set on its own.
         */
        private String ossPath;
        private String path;

        public void setId(String id) {
            this.id = id;
        }

        public void setStatus(Boolean status) {
            this.status = status;
        }

        public String getId() {
            return id;
        }

        public Boolean getStatus() {
            return status;
        }

        public String getOssPath() {
            return ossPath;
        }

        public void setOssPath(String ossPath) {
            this.ossPath = ossPath;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }


}
