package app.collections;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map builder: a map kept in insertion order that is filled and then frozen by build().
 * Its key and entry views (MapKeysView, MapEntriesView) read and remove through it.
 */
public final class b<K, V> extends AbstractMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();
    private boolean readOnly;

    public final Map<K, V> build() {
        h();
        readOnly = true;
        return this;
    }

    /** Throws when the map has been built and so may no longer change. */
    public final void h() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /** Removes key; returns its position in iteration order, or -1 when it was not there. */
    public final int r(K key) {
        h();
        int index = 0;
        for (Iterator<K> it = map.keySet().iterator(); it.hasNext(); index++) {
            if (Objects.equals(it.next(), key)) {
                it.remove();
                return index;
            }
        }
        return -1;
    }

    /** True when the map holds the entry's key with an equal value. */
    public final boolean j(Map.Entry<? extends K, ? extends V> entry) {
        return map.containsKey(entry.getKey()) && Objects.equals(map.get(entry.getKey()), entry.getValue());
    }

    /** Removes the entry's key when it holds an equal value. */
    public final boolean q(Map.Entry<? extends K, ? extends V> entry) {
        h();
        if (!j(entry)) {
            return false;
        }
        map.remove(entry.getKey());
        return true;
    }

    /** True when every element is an entry that the map holds. */
    public final boolean i(Collection<?> elements) {
        for (Object element : elements) {
            if (!(element instanceof Map.Entry) || !j((Map.Entry<? extends K, ? extends V>) element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        h();
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        h();
        return map.remove(key);
    }

    @Override
    public void clear() {
        h();
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        return new MapKeysView<>(this);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new MapEntriesView<>(this);
    }

    /** Iterates the keys; remove() removes from the map. */
    public static final class e_2<K, V> implements Iterator<K> {
        private final b<K, V> owner;
        private final Iterator<K> it;

        public e_2(b<K, V> owner) {
            this.owner = owner;
            this.it = owner.map.keySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public K next() {
            return it.next();
        }

        @Override
        public void remove() {
            owner.h();
            it.remove();
        }
    }

    /** Iterates the entries; remove() removes from the map. */
    public static final class b_2<K, V> implements Iterator<Map.Entry<K, V>> {
        private final b<K, V> owner;
        private final Iterator<Map.Entry<K, V>> it;

        public b_2(b<K, V> owner) {
            this.owner = owner;
            this.it = owner.map.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Map.Entry<K, V> next() {
            return it.next();
        }

        @Override
        public void remove() {
            owner.h();
            it.remove();
        }
    }
}
