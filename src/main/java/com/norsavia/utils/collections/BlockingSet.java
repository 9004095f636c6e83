/*
 * Producer threads add items while one consumer takes them all at once, everything under the set's
 * own monitor, and every add wakes waiting consumers. Insertion order is kept, and an item added
 * twice before a drain is handed over once: adding a, b, a gives a, b.
 */
package com.norsavia.utils.collections;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that a consumer empties, waiting until it holds something
 */
public class BlockingSet<T> {

    private final LinkedHashSet<T> items = new LinkedHashSet<>();

    public synchronized void add(T item) {
        items.add(item);
        notifyAll();
    }

    public synchronized void addAll(Collection<T> newItems) {
        items.addAll(newItems);
        notifyAll();
    }

    /**
     * Waits until the set holds something, then moves all of it into target
     */
    public synchronized void clearSet(Collection<T> target) throws InterruptedException {
        while (items.isEmpty()) {
            wait();
        }
        target.addAll(items);
        items.clear();
    }

    /**
     * Waits at most timeoutMs for the set to hold something, then moves all of it into target
     *
     * @return false when nothing came
     */
    public synchronized boolean clearSet(Collection<T> target, long timeoutMs) throws InterruptedException {
        long waitUntil = System.currentTimeMillis() + timeoutMs;
        while (items.isEmpty()) {
            // The time left is worked out again after every wakeup. With a 500 ms timeout and an
            // empty set at 200 ms, it waits 300 ms more. A timeout of zero or less returns false
            // at once when the set is empty.
            long remaining = waitUntil - System.currentTimeMillis();
            if (remaining <= 0) {
                return false;
            }
            wait(remaining);
        }
        target.addAll(items);
        items.clear();
        return true;
    }
}
