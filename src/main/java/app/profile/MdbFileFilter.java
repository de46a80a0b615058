/*
 * Accepts names ending in ".mdb" in any letter case and ignores the directory argument;
 * normalizeFileNames uses it.
 */
package app.profile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class MdbFileFilter implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String path) {
        return path.toLowerCase(Locale.ENGLISH).endsWith(".mdb");
    }
}
