package app.collect;

import java.util.List;

import app.internal.ConstructorMarker;
import app.markers.MappedMarker;

public abstract class BaseList extends BaseCollection implements List, MappedMarker {
    public static final Companion Companion = new Companion((ConstructorMarker)null);

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        public final void checkElementIndex(int index, int size) {
            // Element indices run from 0 to size-1, so size 3 allows 0–2.
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }

        public final void checkPositionIndex(int index, int size) {
            // Position indices may equal size to mean the end, so size 3 allows 0–3.
            if (index < 0 || index > size) throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }

        private Companion() {
        }

    }
}
