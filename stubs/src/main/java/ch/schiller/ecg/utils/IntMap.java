/*
 * Stand-in for the maker's ECG utilities (ch.schiller.ecg.utils), which are not available here.
 */
package ch.schiller.ecg.utils;

import java.util.Arrays;

/**
 * Map from int keys to values, kept in two arrays sorted by key.
 */
public final class IntMap<V> {

    private int[] keys;
    private Object[] values;
    private int size;

    public IntMap(int capacity) {
        keys = new int[Math.max(1, capacity)];
        values = new Object[keys.length];
    }

    public void put(int key, V value) {
        int idx = Arrays.binarySearch(keys, 0, size, key);
        if (idx >= 0) {
            values[idx] = value;
            return;
        }
        idx = -idx - 1;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, idx, keys, idx + 1, size - idx);
        System.arraycopy(values, idx, values, idx + 1, size - idx);
        keys[idx] = key;
        values[idx] = value;
        size++;
    }

    /**
     * Returns null for a key that was never put.
     */
    @SuppressWarnings("unchecked")
    public V get(int key) {
        int idx = Arrays.binarySearch(keys, 0, size, key);
        return idx >= 0 ? (V) values[idx] : null;
    }
}
