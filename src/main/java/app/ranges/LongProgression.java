/*
 * An iterable of longs whose no-argument constructor fixes first at 1, last at 0 and step at 1, so
 * each instance's iterator starts with hasNext false and yields nothing.
 */
package app.ranges;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public class LongProgression implements Iterable<Long>, KMappedMarker {

    public final long first;

    public final long last;

    public final long step = 1;

    public LongProgression() {
        this.first = 1;
        this.last = 0;
    }

    @Override
    public final Iterator iterator() {
        return new LongProgressionIterator(this.first, this.last, this.step);
    }
}
