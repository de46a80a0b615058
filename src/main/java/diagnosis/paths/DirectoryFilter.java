package diagnosis.paths;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter that accepts only directories (not files).
 */
public final class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Accepts anything that is not a regular file, including paths that do not exist.
        return !file.isFile();
    }
}
