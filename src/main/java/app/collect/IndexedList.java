package app.collect;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Subclasses supply removeAt and computeSize. remove(int) always delegates to removeAt(), and
 * size() to computeSize().
 */
public abstract class IndexedList extends AbstractList implements List, KMappedMarker {
    public abstract Object removeAt(int index);

    public abstract int computeSize();

    public final Object remove(int index) {
        return this.removeAt(index);
    }

    public final int size() {
        return this.computeSize();
    }

    protected IndexedList() {
    }
}
