/*
 * Accepts files whose lower-cased name starts with the stored prefix. The prefix itself is not
 * lower-cased, so a prefix containing capitals never matches.
 */
package app.profile;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class PrefixFileFilter implements FileFilter {
    public PrefixFileFilter(String prefixValue) {
        prefix = prefixValue;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }

    public final String prefix;
}
