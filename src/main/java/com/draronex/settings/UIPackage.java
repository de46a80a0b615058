/*
 * Serializable bean describing a UI package: author, supported cultures, path, publish date, and
 * version code and name, each with a plain getter and setter. ApplicationProfile holds one and
 * carries it through JSON.
 */
package com.draronex.settings;

import java.io.Serializable;
import java.util.Date;

public class UIPackage implements Serializable {

    private String author;

    /**
     * getCultures hands out this array itself, so changes made through it change this object.
     */
    private String[] cultures;

    private String path;

    private Date publishDate;

    private int versionCode;

    private String versionName;

    public String getAuthor() {
        return this.author;
    }

    public String[] getCultures() {
        return this.cultures;
    }

    public String getPath() {
        return this.path;
    }

    public Date getPublishDate() {
        return this.publishDate;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
