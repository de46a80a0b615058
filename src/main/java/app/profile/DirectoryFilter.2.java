package app.profile;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories; normalizeFileNames uses it to list package folders.
 */
public final class DirectoryFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
