/*
 * A mutable set view over the entries of a MapBuilder, where lookups, removals, size, clearing and
 * iteration all go to the backing builder, so a change through the view changes the map and the
 * reverse. Adding entries is rejected with UnsupportedOperationException. Bulk removeAll and
 * retainAll first call backing.checkIsMutable and then fall back to the inherited
 * AbstractMutableSet implementation.
 */
package app.collections;

import kotlin.collections.AbstractMutableSet;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class MapEntriesView<K, V> extends AbstractMutableSet<Map.Entry<K, V>>
{
	public MapEntriesView(MapBuilder<K, V> backing) {
		Intrinsics.checkNotNullParameter(backing, "backing");
		
		this.backing = backing;
	}

	@Override
	public final boolean contains(Object o)
	{
		// An object that is not a Map.Entry can't be in the set, so the answer is false without
		// asking the backing map.
		if (!(o instanceof Map.Entry<?, ?>)) {
			return false;
		}
		else
		{
			@SuppressWarnings("unchecked")
			Map.Entry<K, V> entry = (Map.Entry<K, V>)o;
			// A null argument has already returned false at the instanceof test, so this check
			// never sees null.
			Intrinsics.checkNotNullParameter(entry, "element");
			
			return backing.containsEntry(entry);
		}
	}

	@Override
	public final boolean remove(Object o)
	{
		if (!(o instanceof Map.Entry<?, ?>)) {
			return false;
		}
		else
		{
			@SuppressWarnings("unchecked")
			Map.Entry<K, V> entry = (Map.Entry<K, V>)o;
			Intrinsics.checkNotNullParameter(entry, "element");
			
			// The backing builder decides whether the entry matches by key and value and reports
			// whether anything was removed.
			return backing.removeEntry(entry);
		}
	}
	
	@Override
    public final boolean add(Map.Entry<K, V> entry) 
	{
		Intrinsics.checkNotNullParameter(entry, "element");
		// Entries can only enter through the map itself, so even a non-null entry throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
    public final int getSize() {
		return backing.size();
	}
	
	@Override
	public final boolean addAll(Collection<? extends Map.Entry<K, V>> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		throw new UnsupportedOperationException();
	}

	@Override
    public final void clear() {
		backing.clear();
	}
	
	@Override
	public final boolean containsAll(Collection<?> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
	    return backing.containsAllEntries(elements);
	}
	
	@Override
    public final boolean isEmpty() {
		return backing.isEmpty();
	}
	
	@Override
	public final Iterator<Map.Entry<K, V>> iterator()
	{
		// Each call makes a new iterator over the backing builder's current contents.
		return new MapBuilder.EntryIterator<>(backing);
	}
	
	@Override
	public final boolean removeAll(Collection<?> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		// backing.checkIsMutable() has to run before the inherited bulk removal. retainAll below
		// keeps the same order.
		backing.checkIsMutable();
		
		return super.removeAll(elements);
	}
	
	@Override
	public final boolean retainAll(Collection<?> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		backing.checkIsMutable();
		
		return super.retainAll(elements);
	}
	
	/**
	 * Every operation of the view delegates to this builder, which is set once in the constructor.
	 */
	public final MapBuilder<K, V> backing;
}
