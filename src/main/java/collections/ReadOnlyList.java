package collections;

import kotlin.collections.AbstractList;

/**
 * A read-only list over kotlin's AbstractList, with the index check that its subclasses call.
 */
public abstract class ReadOnlyList<E> extends AbstractList<E> {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /**
         * Throws IndexOutOfBoundsException unless 0 <= index < size.
         */
        public final void checkElementIndex(int index, int size) {
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
            }
        }
    }
}
