/*
 * Keeps a growable list of primitive ints in an array, where only the first mSize slots hold live
 * values and the rest is spare capacity. Adds grow the array through ensureCapacity; removals
 * shift the tail left.
 */
package com.telvovia.voipclient.common.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * {@link IntArrayList} implements a simple integer array list
 */
public class IntArrayList implements Serializable
{
    private static final long   serialVersionUID = 3349539139092723469L;

    /**
     * Backing storage; its length is the capacity, never less than mSize.
     */
    private int[]               mData;
    /**
     * Number of live elements at the front of mData.
     */
    private int                 mSize;

    public IntArrayList()
    {
        // Default capacity is 10.
        this(10);
    }

    public IntArrayList(final int initialCapacity)
    {
        if(initialCapacity < 0)
        {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
        mData = new int[initialCapacity];
    }

    /**
     * Shrinks capacity to exactly mSize, so an empty list gets a zero-length array.
     */
    public void trimToSize()
    {
        final int oldCapacity = mData.length;
        if(mSize < oldCapacity)
        {
            mData = Arrays.copyOf(mData, mSize);
        }
    }

    public void ensureCapacity(final int minCapacity)
    {
        final int oldCapacity = mData.length;
        if(minCapacity > oldCapacity)
        {
            // Grows by about 1.5 times: capacity 10 becomes 16, then 25, unless minCapacity asks
            // for more.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if(newCapacity < minCapacity)
                newCapacity = minCapacity;
            mData = Arrays.copyOf(mData, newCapacity);
        }
    }

    public int size()
    {
        return mSize;
    }

    public boolean isEmpty()
    {
        return (mSize == 0);
    }

    public boolean contains(final int value)
    {
        return (indexOf(value) >= 0);
    }

    public int indexOf(final int value)
    {
        for(int i = 0; i < mSize; ++i)
        {
            if(mData[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(final int value)
    {
        for(int i = mSize - 1; i >= 0; --i)
        {
            if(mData[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object clone()
    {
        final IntArrayList copy = new IntArrayList();
        // Copies only the live elements, so the clone's capacity equals its size.
        copy.mData = Arrays.copyOf(mData, mSize);
        copy.mSize = mSize;
        return copy;
    }

    public int[] toArray()
    {
        return Arrays.copyOf(mData, mSize);
    }

    public int get(final int index)
    {
        return mData[index];
    }

    public int set(final int index, final int value)
    {
        final int oldValue = mData[index];
        mData[index] = value;
        return oldValue;
    }

    public void add(final int value)
    {
        ensureCapacity(mSize + 1);
        mData[mSize++] = value;
    }

    public void add(final int index, final int value)
    {
        ensureCapacity(mSize + 1);
        // Shifts the tail right by one to open the slot; index may equal mSize, which appends.
        System.arraycopy(mData, index, mData, index + 1, mSize - index);
        mData[index] = value;
        mSize++;
    }

    public int remove(final int index)
    {
        int oldValue = mData[index];
        // Elements after index move left by one; removing the last element moves none.
        int numMoved = mSize - index - 1;
        if(numMoved > 0)
        {
            System.arraycopy(mData, index + 1, mData, index, numMoved);
        }
        mSize--;
        return oldValue;
    }

    public boolean removeValue(final int value)
    {
        boolean removed = false;
        // Iterating backwards keeps indexes not yet visited valid as elements shift, so every
        // occurrence is removed.
        for(int i = mSize - 1; i >= 0; --i)
        {
            if(mData[i] == value)
            {
                removed = true;
                remove(i);
            }
        }
        return removed;
    }

    public void clear()
    {
        // Capacity and the old values stay in mData; only the live count resets.
        mSize = 0;
    }

}
