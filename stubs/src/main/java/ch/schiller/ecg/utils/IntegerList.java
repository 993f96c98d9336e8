/*
 * Stand-in for the maker's ECG utilities (ch.schiller.ecg.utils), which are not available here.
 */
package ch.schiller.ecg.utils;

import java.util.Arrays;

/**
 * Growing list of primitive ints.
 */
public final class IntegerList {

    private int[] values;
    private int size;

    public IntegerList(int capacity) {
        values = new int[Math.max(1, capacity)];
    }

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean contains(int value) {
        for (int idx = 0; idx < size; idx++) {
            if (values[idx] == value) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        size = 0;
    }
}
