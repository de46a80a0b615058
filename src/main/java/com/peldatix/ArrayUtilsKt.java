package com.peldatix;

import java.util.Arrays;

public class ArrayUtilsKt {
    public static final Object[] newArray(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must be non-negative.");
        }
        return new Object[capacity];
    }

    public static final Object[] copyOfArray(Object[] $this$copyOfArray, int newSize) {
        Object[] copyOf = Arrays.copyOf($this$copyOfArray, newSize);
        return copyOf;
    }

    public static final void clearAt(Object[] $this$clearAt, int index) {
        $this$clearAt[index] = null;
    }

    public static final void clearRange(Object[] $this$clearRange, int fromIndex, int endIndex) {
        for (int i = fromIndex; i < endIndex; i++) {
            $this$clearRange[i] = null;
        }
    }
}
