/*
 * Walks chars from first toward last by step, one value per nextChar call, for CharProgression's
 * iterator. Values are held as ints, and iteration ends only when next lands exactly on
 * finalElement, so last must be reachable from first in whole steps.
 */
package app.ranges;

import kotlin.collections.CharIterator;

import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public final class CharProgressionIterator extends CharIterator {

    public final int step;

    public final int finalElement;

    public boolean hasNext;

    public int next;

    public CharProgressionIterator(char first, char last, int step) {
        this.step = step;
        this.finalElement = (int) last;
        boolean nonEmpty = true;
        // Empty when step and direction disagree, as judged by Intrinsics.compare(first, last).
        if (step > 0 ? Intrinsics.compare(first, last) > 0 : Intrinsics.compare(first, last) < 0) {
            nonEmpty = false;
        }
        this.hasNext = nonEmpty;
        this.next = nonEmpty ? (int) first : (int) last;
    }

    /**
     * Returns next and steps on; on reaching finalElement it clears hasNext instead, so any
     * further call throws. For 'a'..'c' with step 1 the calls give a, b, c.
     */
    @Override
    public final char nextChar() {
        int value = this.next;
        if (value == this.finalElement) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next += this.step;
        }
        return (char) value;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }
}
