/*
 * Holds two values, either of which may be null, and never changes them. Equality, hash and text
 * are all built from both values.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    /**
     * component1 and component2 return the same fields as the getters, for positional access.
     */
    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    /**
     * Compares both fields with Intrinsics.areEqual, which treats two nulls as equal.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pair)) return false;
        Pair that = (Pair) other;
        if (!Intrinsics.areEqual(this.first, that.first)) return false;
        if (!Intrinsics.areEqual(this.second, that.second)) return false;
        return true;
    }

    /**
     * Null hashes as 0, so a pair of null and a value hashing to 5 gives 0*31+5 = 5.
     */
    public int hashCode() {
        Object value = this.first;
        int result = (value == null ? 0 : value.hashCode()) * 31;
        value = this.second;
        return result + (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
