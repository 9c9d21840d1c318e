/*
 * Unit tests for small helper types. Result keeps a success as the bare value and a failure as a
 * wrapper object. Pair defines equality, hash and text over its two parts. SynchronizedLazyImpl
 * runs its initializer once under contention, runs it again after a failure, and picks its lock
 * from its constructor arguments. BaseList's index checks and IndexedList's inherited size and
 * remove methods route through the three methods a subclass supplies.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.collect.BaseList;
import app.collect.IndexedList;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class HelpersTest {
    @Test
    public void resultsTellFailuresApartAndRethrowTheirException() {
        // A success is the plain value itself, so it equals "ok" with no wrapper around it.
        assertEquals("ok", Result.success("ok"));
        IOException checked = new IOException("disk");
        Object failure = ResultKt.createFailure(checked);
        // Only a Result.Failure counts as a failure, so null and plain values read as successes
        // with no exception.
        assertTrue(Result.isFailure(failure));
        assertSame(checked, Result.exceptionOrNull(failure));
        assertFalse(Result.isFailure(null));
        assertNull(Result.exceptionOrNull(null));
        assertNull(Result.exceptionOrNull("ok"));

        // throwOnFailure returns quietly for any non-failure, null included, and rethrows the very
        // exception object held by a failure, checked ones too.
        ResultKt.throwOnFailure("ok");
        ResultKt.throwOnFailure(null);
        assertSame(checked, assertThrows(IOException.class, () -> ResultKt.throwOnFailure(failure)));
        assertThrows(NullPointerException.class, () -> ResultKt.createFailure(null));

        // A failure's equality and hash come from its exception. Two IOExceptions with the same
        // message still differ, because exceptions compare by identity.
        assertEquals(failure, new Result.Failure(checked));
        assertEquals(checked.hashCode(), failure.hashCode());
        assertNotEquals(failure, new Result.Failure(new IOException("disk")));
    }

    @Test
    public void pairsCompareBothValuesAndHashAsDocumented() {
        // Both parts are compared and either may be null.
        assertEquals(new Pair(2, null), new Pair(2, null));
        assertNotEquals(new Pair(2, 5), new Pair(2, 6));
        assertNotEquals(new Pair(null, 5), new Pair(2, 5));
        // The hash is first part's hash times 31 plus the second's: 2 × 31 + 5 = 67. A null part
        // counts as 0, so two nulls hash to 0.
        assertEquals(67, new Pair(2, 5).hashCode());
        assertEquals(0, new Pair(null, null).hashCode());
        assertEquals("(a, null)", new Pair("a", null).toString());
    }

    @Test
    public void theLazyValueStartsOnceRetriesAFailureAndLocksOnItselfWhenMarked() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The first run throws and later runs sleep 50 ms, so the test can see both a retry after
        // failure and threads waiting on a slow initializer.
        SynchronizedLazyImpl lazy = new SynchronizedLazyImpl(() -> {
            if (runs.incrementAndGet() == 1) throw new IllegalStateException("first try");
            sleep(50);
            return "value";
        }, null);
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        // A throwing initializer leaves the value unset, so the next getValue runs the initializer
        // again.
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertFalse(lazy.isInitialized());

        // The latch lets all six threads ask at the same moment. The 50 ms sleep keeps five of
        // them waiting while one initializes.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                Object value = lazy.getValue();
                synchronized (seen) {
                    seen.add(value);
                }
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        for (Thread thread : threads) thread.join();
        // Two runs in all: the failed first call and one successful one, however many threads
        // asked.
        assertEquals(2, runs.get());
        assertEquals(6, seen.size());
        for (Object value : seen) assertEquals("value", value);
        assertEquals("value", lazy.toString());

        Object lock = new Object();
        SynchronizedLazyImpl[] marked = new SynchronizedLazyImpl[1];
        // The array lets the initializer refer to the lazy being built. With 2 the initializer
        // runs holding the lazy's own monitor and not the given lock; with 0 (below) it runs
        // holding the given lock.
        marked[0] = new SynchronizedLazyImpl(() -> Thread.holdsLock(marked[0]) && !Thread.holdsLock(lock), lock, 2, null);
        assertEquals(true, marked[0].getValue());
        SynchronizedLazyImpl[] locked = new SynchronizedLazyImpl[1];
        locked[0] = new SynchronizedLazyImpl(() -> Thread.holdsLock(lock), lock, 0, null);
        assertEquals(true, locked[0].getValue());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's interrupted status is not lost.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void listHelpersCheckTheirIndicesAndDelegate() {
        BaseList.Companion checks = BaseList.Companion;
        // An element index must lie in 0..size-1. A position index may also equal size, the slot
        // after the last element, so 3 passes for size 3 while 4 and -1 throw.
        checks.checkElementIndex(0, 3);
        checks.checkElementIndex(2, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkElementIndex(3, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkElementIndex(-1, 3));
        checks.checkPositionIndex(3, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkPositionIndex(4, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkPositionIndex(-1, 3));

        List<Object> backing = new ArrayList<>(Arrays.asList(0, 1, 4, 9));
        // The subclass supplies only removeAt, computeSize and get; size, remove(int) and
        // remove(Object) come from IndexedList and must reach these three.
        IndexedList squares = new IndexedList() {
            @Override
            public Object removeAt(int index) {
                return backing.remove(index);
            }

            @Override
            public int computeSize() {
                return backing.size();
            }

            @Override
            public Object get(int index) {
                return backing.get(index);
            }
        };
        assertEquals(4, squares.size());
        // remove(3) removes index 3 and returns 9. The (Object) cast picks the remove-by-value
        // overload, which finds 1 at index 1, leaving [0, 4].
        assertEquals(9, squares.remove(3));
        assertEquals(3, squares.size());
        assertTrue(squares.remove((Object) 1));
        assertEquals(Arrays.asList(0, 4), squares);
    }
}
