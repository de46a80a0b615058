/*
 * Accepts only directories whose name begins with "v", ignoring case; plain files are rejected.
 */
package app.diagnostic.packages;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class VersionDirFilter implements FileFilter {
    @Override
    public final boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
    }
}
