/*
 * Accepts files whose names end in lowercase .csv, and as a side effect appends each accepted
 * file's absolute path to the supplied list.
 */
package app.velrinex;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public final class CsvFileFilter implements FileFilter {
    public final List paths;

    @Override
    public final boolean accept(File mdbPath) {
        boolean check = mdbPath.getName().endsWith(".csv");
        if (check) {
            this.paths.add(mdbPath.getAbsolutePath());
        }

        return check;
    }

    public CsvFileFilter(List paths) {
        this.paths = paths;
    }
}
