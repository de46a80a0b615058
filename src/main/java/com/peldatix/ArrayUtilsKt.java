/*
 * Static helpers for a growable Object array: allocate with a non-negative capacity, copy to a new
 * length, and null out one slot or a range of slots so that released elements can be collected.
 */
package com.peldatix;

import java.util.Arrays;

public class ArrayUtilsKt {
    public static final Object[] newArray(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must be non-negative.");
        }
        return new Object[capacity];
    }

    /**
     * Arrays.copyOf pads with nulls or truncates; a 3-element array copied to 5 gets two trailing
     * nulls.
     */
    public static final Object[] copyOfArray(Object[] array, int newSize) {
        return Arrays.copyOf(array, newSize);
    }

    public static final void clearAt(Object[] array, int index) {
        array[index] = null;
    }

    public static final void clearRange(Object[] array, int fromIndex, int endIndex) {
        for (int i = fromIndex; i < endIndex; i++) {
            array[i] = null;
        }
    }
}
