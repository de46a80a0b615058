/*
 * Accepts the four scan-library and link file names, ignoring case, so "LibScan.SO" passes; the
 * directory argument is not used.
 */
package app.profile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class LibScanFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            name = name.toLowerCase(Locale.ENGLISH);
            return name.equals("libscan.so") || name.equals("link.txt") || name.equals("link.json") || name.equals("libscan_x64.so");
        }
    }
