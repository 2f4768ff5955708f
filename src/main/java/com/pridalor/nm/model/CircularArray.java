package com.pridalor.nm.model;

/**
 * Fixed-size ring of recent values. When full, add() overwrites the oldest entry; find() compares
 * with equals().
 */
public class CircularArray<T> {

    private final Object[] items;
    private int next = 0;
    private int count = 0;

    public CircularArray(int capacity) {
        // At least one slot, so add() always has a place to write.
        items = new Object[Math.max(1, capacity)];
    }

    public synchronized void add(T item) {
        items[next] = item;
        next = (next + 1) % items.length;
        if (count < items.length)
            count++;
    }

    public synchronized boolean find(T item) {
        for (int i = 0; i < count; i++) {
            Object stored = items[i];
            if (stored == null ? item == null : stored.equals(item))
                return true;
        }
        return false;
    }
}
