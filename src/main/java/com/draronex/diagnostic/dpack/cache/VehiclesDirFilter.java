/*
 * Accepts only directories whose path contains the separator-prefixed Vehicles part, which limits
 * the package scan to that tree.
 */
package com.draronex.diagnostic.dpack.cache;

import java.io.File;
import java.io.FileFilter;

public final class VehiclesDirFilter implements FileFilter {
    public static final VehiclesDirFilter instance = new VehiclesDirFilter();

    @Override
    public final boolean accept(File file) {
        return file.isDirectory()
            && file.getPath().contains(FilePackageCacheEx.VEHICLES_DIR_SUFFIX);
    }
}
