/*
 * Recognizes version folders: ignoring case, the name must be "v" followed by an optionally
 * negative integer or decimal. So "V2", "v1.05" and "v-3" pass, while "v1.2.3" and a bare "v"
 * fail.
 */
package app.profile;

import java.io.File;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class VersionDirectoryPredicate implements Predicate<File> {
        @Override
        public boolean test(File f) {
            String name = f.getName().toLowerCase(Locale.ENGLISH);
            return name.startsWith("v") && Pattern.compile("^-?\\d+(\\.\\d+)?$").matcher(name.substring(1)).matches();
        }

        public static final VersionDirectoryPredicate instance = new VersionDirectoryPredicate();
    }
