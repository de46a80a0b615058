/*
 * A mutable set view of a MapBuilder's keys, in which membership, removal, size, clearing and
 * iteration forward to the builder. add and addAll always throw, because a key can't be added
 * without a value. Bulk removal checks mutability on the builder before using the inherited
 * implementation.
 */
package app.collections;

import kotlin.collections.AbstractMutableSet;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;

public final class MapKeysView<E> extends AbstractMutableSet<E>
{
	public MapKeysView(MapBuilder<E, ?> backing) {
		Intrinsics.checkNotNullParameter(backing, "backing");
		
		this.backing = backing;
	}
	
	@Override
	public final boolean add(E element)
	{
		// A key can't be inserted without a value, so adding through the view is refused.
		throw new UnsupportedOperationException();
	}
	
	@Override
    public final int getSize() {
    	return backing.size();
    }
	
	@Override
	public final boolean addAll(Collection<? extends E> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		throw new UnsupportedOperationException();
	}

	@Override
    public final void clear() {
		backing.clear();
	}
	
	@Override
    public final boolean contains(Object element) {
    	return backing.containsKey(element);
    }
	
	@Override
    public final boolean isEmpty() {
		return backing.isEmpty();
	}
	
	@Override
    public final Iterator<E> iterator() {
    	return new MapBuilder.KeyIterator<>(backing);
    }
	
	@Override
	public final boolean remove(Object element)
	{
		@SuppressWarnings("unchecked")
		E key = (E)element;
		// removeKey returns an int where a negative value is taken as "not found", so a result of
		// zero or more becomes true.
		return backing.removeKey(key) >= 0;
	}
	
	@Override
	public final boolean removeAll(Collection<? extends Object> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		// backing.checkIsMutable() runs before the inherited bulk operation, the same as in retainAll.
		backing.checkIsMutable();
		
		return super.removeAll(elements);
	}
	
	@Override
	public final boolean retainAll(Collection<? extends Object> elements)
	{
		Intrinsics.checkNotNullParameter(elements, "elements");
		backing.checkIsMutable();
		
		return super.retainAll(elements);
	}
	
	/**
	 * The builder whose keys this view shows, set once in the constructor.
	 */
	public final MapBuilder<E, ?> backing;
}
