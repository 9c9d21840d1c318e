/*
 * Computes a value on the first getValue() and caches it. The computation runs under a lock, so
 * concurrent callers never run the initializer twice to completion.
 */
package app.result;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl implements Lazy, Serializable {
    private Function0 initializer;
    /**
     * Holds the UNINITIALIZED_VALUE sentinel until it is set. It is volatile so that the unlocked
     * read in getValue sees a fully published value.
     */
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        // With no lock given, the instance itself is the monitor.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask means no lock was passed, so the object locks on itself.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this._value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object value = this._value;
        if (value != UNINITIALIZED_VALUE.INSTANCE) return value;
        synchronized(this.lock) {
            // Read again under the lock, because another thread may have finished initializing
            // since the first read. If invoke() throws, _value stays unset and the initializer is
            // kept, so the next call retries.
            value = this._value;
            if (value == UNINITIALIZED_VALUE.INSTANCE) {
                Function0 init = this.initializer;
                Intrinsics.checkNotNull(init);
                value = init.invoke();
                this._value = value;
                // Dropping the initializer after success frees whatever it refers to.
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
