package app.collect;

import java.util.AbstractList;
import java.util.List;

import app.markers.MappedMarker;

/**
 * Subclasses supply getElement and computeSize. size() always delegates to computeSize().
 */
public abstract class IndexedList extends AbstractList implements List, MappedMarker {
    public abstract Object getElement(int index);

    public abstract int computeSize();

    public final Object remove(int index) {
        return this.getElement(index);
    }

    public final int size() {
        return this.computeSize();
    }

    protected IndexedList() {
    }
}
