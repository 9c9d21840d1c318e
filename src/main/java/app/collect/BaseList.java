/*
 * Provides index checks through the static Companion instance, for List subclasses to call before
 * they use an index.
 */
package app.collect;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class BaseList extends BaseCollection implements List, KMappedMarker {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Accepts 0 to size-1, the slots that hold an element. With size 3, index 3 throws.
         */
        public final void checkElementIndex(int index, int size) {
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }

        /**
         * Also accepts size itself, the position after the last element. With size 3, index 3
         * passes and 4 throws.
         */
        public final void checkPositionIndex(int index, int size) {
            if (index < 0 || index > size) throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }

        private Companion() {
        }

    }
}
