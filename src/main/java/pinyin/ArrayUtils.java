package pinyin;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe checks on arrays, collections and maps. A null container counts as empty and
 * contains nothing.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return isEmpty(array);
    }

    public static boolean isArrayEmpty(Object[] array) {
        return isEmpty(array);
    }

    public static boolean isEmptyList(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return isEmpty(map);
    }

    /** True when an element of the array equals element (null matches null). */
    public static boolean contains(Object[] array, Object element) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (item == null ? element == null : item.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasElement(Object[] array, Object element) {
        return contains(array, element);
    }

    /** True when a string of the array equals text, ignoring case. */
    public static boolean containsIgnoreCase(String[] array, String text) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            if (item == null ? text == null : item.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }
}
