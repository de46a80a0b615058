package com.draronex.appcore.ecudata;

import java.util.ArrayList;
import java.util.List;

/***
 * 本地ECU数据模型
 */
public class EcuDataLocalModel {
    /***
     * 当前目录路径
     */
    public String parentPath;
    /***
     * 文件列表
     */
    public List<FileEntry> files = new ArrayList<>();

    /***
     * 目录列表
     */
    public List<DirEntry> dirs = new ArrayList<>();

    /**
     * files and dirs start as empty lists.
     */
    public static final class FileEntry {
        public String name;
        public String path;
        public long size;
        /**
         * Whether the cloud has passed the uploaded copy of this user file in review.
         */
        public boolean reviewed;
    }

    public static final class DirEntry {
        public String name;
        public String path;
    }
}
