/*
 * Stores primitive longs in a growable array so values are never boxed. mSize counts the live
 * values at the front of mData and bounds every search, copy and shift, while mData.length is only
 * the capacity. Adds call ensureCapacity before writing, and removals shift the tail left so the
 * live values stay contiguous.
 */
package com.telvovia.voipclient.common.utils;

import java.io.Serializable;
import java.util.Arrays;

public class LongArrayList implements Serializable {

    private static final long serialVersionUID = 559567986219203999L;

    /**
     * Count of live values; slots from mSize up to mData.length - 1 are spare capacity.
     */
    private int mSize;
    private long[] mData;

    public LongArrayList() {
        this(10);
    }

    public LongArrayList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        mData = new long[capacity];
    }

    public void trimToSize() {
        int oldCapacity = mData.length;
        if (mSize < oldCapacity) {
            mData = Arrays.copyOf(mData, mSize);
        }
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = mData.length;
        if (minCapacity > oldCapacity) {
            // Grows by half plus one so repeated adds copy the array rarely: a capacity of 10
            // becomes 16, and 0 becomes 1. A larger request wins, so ensureCapacity(40) on
            // capacity 10 gives 40.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            mData = Arrays.copyOf(mData, newCapacity);
        }
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public boolean contains(long value) {
        return indexOf(value) >= 0;
    }

    public int indexOf(long value) {
        for (int i = 0; i < mSize; i++) {
            if (mData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(long value) {
        for (int i = mSize - 1; i >= 0; i--) {
            if (mData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object clone() {
        LongArrayList copy = new LongArrayList();
        // The copy's array is cut to mSize, so it starts with no spare capacity and shares no
        // storage with this list.
        copy.mData = Arrays.copyOf(mData, mSize);
        copy.mSize = mSize;
        return copy;
    }

    public long[] toArray() {
        return Arrays.copyOf(mData, mSize);
    }

    public long get(int index) {
        return mData[index];
    }

    public long set(int index, long value) {
        long oldValue = mData[index];
        mData[index] = value;
        return oldValue;
    }

    public void add(long value) {
        ensureCapacity(mSize + 1);
        mData[mSize++] = value;
    }

    public void add(int index, long value) {
        ensureCapacity(mSize + 1);
        // Shifts the values from index onward one slot right to open a gap; when index equals
        // mSize nothing moves and this acts as an append.
        System.arraycopy(mData, index, mData, index + 1, mSize - index);
        mData[index] = value;
        mSize++;
    }

    public long remove(int index) {
        long oldValue = mData[index];
        int numMoved = mSize - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mData, index + 1, mData, index, numMoved);
        }
        mSize--;
        return oldValue;
    }

    public boolean removeValue(long value) {
        boolean removed = false;
        // Walks from the end so the shift done by remove(i) only moves values already checked;
        // every occurrence goes, e.g. [5, 7, 5] becomes [7].
        for (int i = mSize - 1; i >= 0; --i) {
            if (mData[i] == value) {
                removed = true;
                remove(i);
            }
        }
        return removed;
    }

    public void clear() {
        // Only resets the count; the capacity and old values stay until later adds overwrite them.
        mSize = 0;
    }
}
