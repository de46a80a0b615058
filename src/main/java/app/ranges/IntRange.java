/*
 * An inclusive int range with step 1, built on IntProgression. Equality compares endpoints, except
 * that any two empty ranges (first > last) are equal. hashCode gives -1 for an empty range and
 * first * 31 + last otherwise, so 2..5 hashes to 67. EMPTY is 1..0, and Companion has no members.
 */
package app.ranges;

public final class IntRange extends IntProgression {

    public static final Companion Companion = new Companion();
    public static final IntRange EMPTY = new IntRange(1, 0);

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof IntRange)) {
            return false;
        }
        if (isEmpty() && ((IntRange) object).isEmpty()) {
            return true;
        }
        if (this.first == ((IntRange) object).first) {
            if (this.last == ((IntRange) object).last) {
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

    @Override
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final class Companion {}
}
