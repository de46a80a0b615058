package app.ranges;

import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public class CharProgression implements Iterable<Character>, KMappedMarker {

    public final char first;

    public final char last;

    public final int step = 1;

    public CharProgression() {
        this.first = '\u0001';
        this.last = (char) ProgressionUtilKt.getProgressionLastElement(1, 0, 1);
    }

    @Override
    public final Iterator iterator() {
        return new CharProgressionIterator(this.first, this.last, this.step);
    }
}
