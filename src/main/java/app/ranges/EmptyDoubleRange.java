/*
 * Every instance equals every other, hashes as two 0.0 endpoints combined with 31, and prints as
 * 0.0..0.0.
 */
package app.ranges;

public final class EmptyDoubleRange {

    @Override
    public final boolean equals(Object object) {
        return (object instanceof EmptyDoubleRange);
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(0.0d) * 31 + Double.hashCode(0.0d);
    }

    @Override
    public final String toString() {
        return "0.0..0.0";
    }
}
