/*
 * Directory filter that, while a folder is listed, accepts every subdirectory whose name
 * CommonUtils.isDigits approves and keeps the greatest such name in slot 0 of the caller's array;
 * files and other names are rejected.
 */
package com.draronex.appcore.localvin;

import android.text.TextUtils;

import com.draronex.diagnostic.common.CommonUtils;

import java.io.File;
import java.io.FileFilter;

public final class LatestDirFilter implements FileFilter {
    /**
     * Caller-owned one-element array; slot 0 is read and may be overwritten on each accepted
     * directory.
     */
    public final String[] newest;

    public LatestDirFilter(String[] holder) {
        this.newest = holder;
    }

    @Override
    public final boolean accept(File pathname) {
        if (pathname.isFile()) {
            return false;
        }

        String dirname = pathname.getName();
        if (!CommonUtils.isDigits(dirname)) {
            return false;
        }

        // string comparison, but assume all version folder
        // have the same length
        if (TextUtils.isEmpty(this.newest[0])) {
            this.newest[0] = dirname;
            return true;
        }
        if (this.newest[0].compareTo(dirname) < 0) {
            this.newest[0] = dirname;
        }
        return true;
    }
}
