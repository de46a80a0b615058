/*
 * Predicate that is true for a PackageEntry whose packageCode equals the given code. Any other
 * object type throws ClassCastException.
 */
package app.cloud.sync;

import app.profile.PackageEntry;

import java.util.function.Predicate;

public final class CodeMatcher implements Predicate {
    public final String code;

    public CodeMatcher(String code) {
        this.code = code;
    }

    @Override
    public boolean test(Object object) {
        return ((PackageEntry) object).packageCode.equals(this.code);
    }
}
