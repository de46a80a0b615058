/*
 * Holds a located VIN database's folder and version text, and hands out one lazily built searcher
 * over that folder.
 */
package com.draronex.appcore.localvin;

import android.text.TextUtils;

public class VINDatabase {
    private String path;
    private String version;
    private VINDatabaseSearcher seacher;

    public VINDatabase() {
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Synchronized so concurrent callers share one searcher; returns null while no path is set.
     */
    public synchronized VINDatabaseSearcher getSeacher() {
        if (TextUtils.isEmpty(path)){
            return null;
        }
        if (seacher == null) {
            seacher = new VINDatabaseSearcher(this);
        }
        return seacher;
    }

    public String getVersion() {
        return this.version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
