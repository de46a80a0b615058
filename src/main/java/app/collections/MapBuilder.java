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
public final class MapBuilder<K, V> extends AbstractMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();
    private boolean readOnly;

    public final Map<K, V> build() {
        checkIsMutable();
        readOnly = true;
        return this;
    }

    /** Throws when the map has been built and so may no longer change. */
    public final void checkIsMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /** Removes key; returns its position in iteration order, or -1 when it was not there. */
    public final int removeKey(K key) {
        checkIsMutable();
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
    public final boolean containsEntry(Map.Entry<? extends K, ? extends V> entry) {
        return map.containsKey(entry.getKey()) && Objects.equals(map.get(entry.getKey()), entry.getValue());
    }

    /** Removes the entry's key when it holds an equal value. */
    public final boolean removeEntry(Map.Entry<? extends K, ? extends V> entry) {
        checkIsMutable();
        if (!containsEntry(entry)) {
            return false;
        }
        map.remove(entry.getKey());
        return true;
    }

    /** True when every element is an entry that the map holds. */
    public final boolean containsAllEntries(Collection<?> elements) {
        for (Object element : elements) {
            if (!(element instanceof Map.Entry) || !containsEntry((Map.Entry<? extends K, ? extends V>) element)) {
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
        checkIsMutable();
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        checkIsMutable();
        return map.remove(key);
    }

    @Override
    public void clear() {
        checkIsMutable();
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
    public static final class KeyIterator<K, V> implements Iterator<K> {
        private final MapBuilder<K, V> owner;
        private final Iterator<K> it;

        public KeyIterator(MapBuilder<K, V> owner) {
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
            owner.checkIsMutable();
            it.remove();
        }
    }

    /** Iterates the entries; remove() removes from the map. */
    public static final class EntryIterator<K, V> implements Iterator<Map.Entry<K, V>> {
        private final MapBuilder<K, V> owner;
        private final Iterator<Map.Entry<K, V>> it;

        public EntryIterator(MapBuilder<K, V> owner) {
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
            owner.checkIsMutable();
            it.remove();
        }
    }
}
