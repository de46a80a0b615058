/*
 * Every instance equals every other, hashes as two float 0.0 endpoints combined with 31, and
 * prints as 0.0..0.0.
 */
package app.ranges;

public final class EmptyFloatRange {

    @Override
    public final boolean equals(Object object) {
        return (object instanceof EmptyFloatRange);
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(0.0f) * 31 + Float.hashCode(0.0f);
    }

    @Override
    public final String toString() {
        return "0.0..0.0";
    }
}
