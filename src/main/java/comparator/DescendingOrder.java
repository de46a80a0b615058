/*
 * Reverse natural-order comparator that casts both arguments to Comparable; reversed() hands back
 * the shared AscendingOrder singleton, so the two singletons reverse into each other.
 */
package comparator;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class DescendingOrder implements Comparator {

    public static final DescendingOrder DESCENDING = new DescendingOrder();

    @Override
    public final int compare(final Object a, final Object b) {
        final Comparable ca = (Comparable<Object>) a;
        final Comparable cb = (Comparable<Object>) b;
        Intrinsics.checkNotNull(ca, "a");
        Intrinsics.checkNotNull(cb, "b");
        // Swapping the receiver reverses the order: compare(1, 2) returns 2.compareTo(1), which is
        // positive, so larger elements sort first.
        return cb.compareTo(ca);
    }


    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return (Comparator<Comparable<Object>>) (Comparator) AscendingOrder.ASCENDING;
    }
}
