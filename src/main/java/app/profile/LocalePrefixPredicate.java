/*
 * Tests whether a fixed directory's name starts with a given culture string plus an underscore,
 * ignoring case. For example, "EN_help" passes for "en" but not for "e".
 */
package app.profile;

import java.io.File;
import java.util.Locale;
import java.util.function.Predicate;

public final class LocalePrefixPredicate implements Predicate<String> {
       @Override
       public boolean test(String s) {
           return directory.getName().toLowerCase(Locale.ENGLISH).startsWith(s.toLowerCase(Locale.ENGLISH) + "_");
       }

       public LocalePrefixPredicate(File directory) {
           this.directory = directory;
       }

       public final File directory;
   }
