/*
 * Accepts only directories whose name contains an underscore after its first character; names that
 * start with "_" or lack one are rejected.
 */
package com.draronex.appcore.localvin;

import java.io.File;
import java.io.FileFilter;

public final class VersionDirFilter implements FileFilter {
    public VersionDirFilter() {
    }

    @Override
    public final boolean accept(File pathname) {
        if (pathname.isFile()) {
            return false;
        }
        String dirname = pathname.getName();
        return dirname.indexOf("_") > 0;
    }
}
