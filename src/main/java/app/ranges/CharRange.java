/*
 * A char range compared by its endpoints. All empty ranges, where first sorts after last, are
 * equal and hash to -1; others hash as first * 31 + last, so 'a'..'c' gives 97 * 31 + 99 = 3106.
 * Its endpoints come from CharProgression's no-argument constructor.
 */
package app.ranges;

import kotlin.jvm.internal.Intrinsics;

public final class CharRange extends CharProgression {
    static {
        new CharRange();
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof CharRange)) {
            return false;
        }
        if (isEmpty() && ((CharRange) object).isEmpty()) {
            return true;
        }
        if (this.first == ((CharRange) object).first) {
            if (this.last == ((CharRange) object).last) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return Intrinsics.compare(this.first, this.last) > 0;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
