/*
 * Presents an enum's constants array as a read-only list. Membership and index lookups use the
 * element's ordinal to go straight to one array slot and then check identity, so they take
 * constant time. Serialization swaps in EnumEntriesHolder instead of the array.
 */
package enumentries;

import java.io.Serializable;

import collections.ReadOnlyList;

public final class EnumEntriesList<T extends Enum<T>> extends ReadOnlyList implements Serializable {
    private final T[] entries;

    public EnumEntriesList(T[] entries) {
        this.entries = entries;
    }

    @Override
    public final int getSize() {
        return entries.length;
    }

    @Override
    public final Object get(int index) {
        ReadOnlyList.Companion.checkElementIndex(index, entries.length);
        return entries[index];
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        Enum e = (Enum) element;
        int ordinal = e.ordinal();
        // An ordinal outside the array gives null, which no Enum equals, so the result is false;
        // for example, ordinal 3 with 3 entries fails the bound check.
        return (ordinal >= 0 && ordinal <= entries.length - 1 ? entries[ordinal] : null) == e;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum e = (Enum) element;
        int ordinal = e.ordinal();
        return (ordinal >= 0 && ordinal <= entries.length - 1 ? entries[ordinal] : null) == e ? ordinal : -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        // Enum constants are unique, so the first index is also the last.
        return indexOf((Enum) element);
    }

    // Serialized through a holder that keeps only the enum class
    private final Object writeReplace() {
        return new EnumEntriesHolder<>(entries);
    }
}
