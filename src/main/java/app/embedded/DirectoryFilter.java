/*
 * File filter accepting only directories, used by UiPackageInstaller to list install subfolders.
 */
package app.embedded;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
