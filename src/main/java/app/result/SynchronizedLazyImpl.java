package app.result;

import java.io.Serializable;

import app.function.Initializer;
import app.internal.Checks;
import app.internal.ConstructorMarker;

/**
 * Thread-safe lazy value. The initializer runs at most once per successful initialization and is
 * then dropped.
 */
final class SynchronizedLazyImpl implements LazyValue, Serializable {
    private Initializer initializer;
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(Initializer initializer, Object lock) {
        Checks.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = Uninitialized.INSTANCE;
        // A null lock means the instance synchronizes on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Initializer initializer, Object lock, int mask, ConstructorMarker marker) {
        // Bit 2 set in mask means the lock was omitted, so it falls back to this instance.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this._value != Uninitialized.INSTANCE;
    }

    @Override
    public Object getValue() {
        // Fast path: reads the volatile field without taking the lock.
        Object value = this._value;
        if (value != Uninitialized.INSTANCE) return value;
        synchronized(this.lock) {
            // Re-read under the lock, because another thread may have finished initializing.
            value = this._value;
            if (value == Uninitialized.INSTANCE) {
                Initializer init = this.initializer;
                Checks.checkNotNull(init);
                // If invoke() throws, _value stays uninitialized and the next call retries.
                value = init.invoke();
                this._value = value;
                this.initializer = null;
            }
            return value;
        }
    }

    public String toString() {
        // Does not trigger initialization.
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
