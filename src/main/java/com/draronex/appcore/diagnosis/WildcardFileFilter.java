/*
 * Filters a folder listing by semicolon-separated wildcard patterns and hides every name that
 * starts with a dot.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class WildcardFileFilter
implements FileFilter {
    public String[] patterns;

    public WildcardFileFilter(String fileFilter) {
        // A filter of exactly "*" gives no patterns, which accepts every visible entry;
        // "*.txt;*.log" gives two patterns.
        this.patterns = fileFilter.equals("*") ? new String[]{} : (fileFilter.contains(";") ? fileFilter.split(";") : new String[]{fileFilter});
    }

    @Override
    public final boolean accept(File file) {
        boolean matches = false;
        if (file.getName().startsWith(".")) {
            return false;
        }
        // Folders always pass, so the patterns apply only to files.
        if (this.patterns == null || this.patterns.length == 0 || !file.isFile()) {
            return true;
        }
        String[] stringArray = this.patterns;
        int n = this.patterns.length;
        for (int i = 0; i < n; ++i) {
            String pattern = stringArray[i];
            // Only "*" is translated; every other character matches itself. matches() must
            // cover the whole name.
            pattern = TextUtils.isEmpty((CharSequence)pattern) || pattern.equals("*") ? "[\\s\\S]*" : Pattern.quote(pattern).replace("*", "\\E[\\s\\S]*\\Q");
            // Matching is case-sensitive: "*.txt" rejects "A.TXT".
            matches = file.getName().matches(pattern);
            if (!matches) continue;
            return matches;
        }
        return matches;
    }
}
