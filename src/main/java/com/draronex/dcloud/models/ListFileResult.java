package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * One page of a cloud file listing.
 */
public class ListFileResult implements Serializable {
    /**
     * 父目录
     */
    public String parent_abs_path;
    /**
     * 目录列表
     */
    public String[] commonPrefixes;
    public String marker;
    public int maxKeys;
    public String nextMarker;
    /**
     * 文件列表
     */
    public ObjectSummary[] objectSummaries;

    public static class ObjectSummary implements Serializable {
        public String url;
        public String md5;
        public long size;
        public String lastModified;
        public int download_count;
        public int use_count;
        public float score;
        /**
         * Set on the client when the file is already in the user data folder.
         */
        public boolean localExists;
    }
}
