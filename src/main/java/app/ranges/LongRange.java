/*
 * A long range compared and hashed by its endpoints, with all empty ranges equal and hashing to
 * -1. Each endpoint is folded to 32 bits by XOR of its two halves before first * 31 + last, so
 * 1..3 hashes to 34. Built through LongProgression's constructor, every instance is 1..0 and
 * therefore empty.
 */
package app.ranges;

public final class LongRange extends LongProgression {

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof LongRange)) {
            return false;
        }
        if (isEmpty() && ((LongRange) object).isEmpty()) {
            return true;
        }
        if (this.first == ((LongRange) object).first) {
            if (this.last == ((LongRange) object).last) {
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
        long first = this.first;
        long last = this.last;
        return (int) ((31 * (first ^ (first >>> 32))) + (last ^ (last >>> 32)));
    }

    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
