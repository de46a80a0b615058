/*
 * Yields longs from first toward last by step, ending when next equals finalElement exactly; 0,
 * 10, 5 gives 0, 5, 10. A positive step with first above last, or a non-positive step with first
 * below last, leaves it empty. nextLong on an empty or finished iterator throws
 * NoSuchElementException.
 */
package app.ranges;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongProgressionIterator extends LongIterator {

    public final long step;

    public final long finalElement;

    public boolean hasNext;

    public long next;

    public LongProgressionIterator(long first, long last, long step) {
        this.step = step;
        boolean nonEmpty = true;
        this.finalElement = last;
        if (step > 0) {
            if (first > last) {
                nonEmpty = false;
            }
        } else if (first < last) {
            nonEmpty = false;
        }
        this.hasNext = nonEmpty;
        this.next = !nonEmpty ? last : first;
    }

    @Override
    public final long nextLong() {
        long value = this.next;
        if (value == this.finalElement) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next += this.step;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }
}
