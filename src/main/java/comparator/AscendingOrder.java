/*
 * Natural-order comparator that casts both arguments to Comparable; reversed() hands back the
 * shared DescendingOrder singleton rather than wrapping this comparator.
 */
package comparator;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class AscendingOrder implements Comparator {

    public static final AscendingOrder ASCENDING = new AscendingOrder();

    @Override
    public final int compare(final Object a, final Object b) {
        final Comparable ca = (Comparable<Object>) a;
        final Comparable cb = (Comparable<Object>) b;
        // A null argument throws here, with the message naming a or b; an argument that is not
        // Comparable has already failed with ClassCastException on the casts above.
        Intrinsics.checkNotNull(ca, "a");
        Intrinsics.checkNotNull(cb, "b");
        return ca.compareTo(cb);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return (Comparator<Comparable<Object>>) (Comparator) DescendingOrder.DESCENDING;
    }
}
