package com.draronex.diagnostic.fs.manager;

import java.io.Serializable;

/**
 * One entry of a folder listing, as the web front end receives it (see FileHelper.listNodes).
 */
public class iNode implements Serializable {
    private boolean file;
    private String name;
    private String path;
    private long size;
    private long modifiedData;

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The length in bytes; 0 for a folder.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The last modification time in milliseconds since the epoch.
     */
    public long getModifiedData() {
        return modifiedData;
    }

    public void setModifiedData(long modifiedData) {
        this.modifiedData = modifiedData;
    }
}
