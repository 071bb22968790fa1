/*
 * Keeps a growable list of speaker session ids, each paired with a level, in two parallel arrays
 * whose used length is mCount. update replaces the level of a known session or appends a new pair;
 * remove shifts later pairs down. The object is written to a Parcel as the count followed by the
 * whole arrays, and read back in that same order.
 */
package com.telvovia.voipclient.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds current active speakers information.
 */
public class ActiveSpeakers implements Parcelable, Serializable {

    private static final long serialVersionUID = 3266615502529100324L;

    /**
     * Starting length of both arrays; they double in size when more room is needed.
     */
    private static final int DEFAULT_CAPACITY = 10;

    private long[] mSessions = new long[DEFAULT_CAPACITY];
    private int[] mLevels = new int[DEFAULT_CAPACITY];
    /**
     * Number of used slots; pairs at index mCount and above are unused.
     */
    private int mCount = 0;

    public ActiveSpeakers() {
        super();
    }

    private ActiveSpeakers(Parcel in) {

        // The read order must match writeToParcel: count first, then session ids, then levels.
        mCount = in.readInt();
        mSessions = in.createLongArray();
        mLevels = in.createIntArray();
    }

    private void ensureCapacity() {
        // Grows when only one free slot remains; for example, with length 10 and count 9, both
        // arrays become 20 long before the tenth pair is stored. A zero length grows to 1.
        if (mSessions.length <= (mCount + 1)) {

            final int newLength;
            if (mSessions.length > 0) {
                newLength = (mSessions.length * 2);
            } else {
                newLength = 1;
            }

            mSessions = Arrays.copyOf(mSessions, newLength);
            mLevels = Arrays.copyOf(mLevels, newLength);
        }
    }

    private void add(final long session, final int level) {
        ensureCapacity();
        mSessions[mCount] = session;
        mLevels[mCount] = level;
        ++mCount;
    }

    private void removeAt(final int index) {
        // Number of pairs after the index; for example, count 5 and index 1 shifts 3 pairs down by
        // one.
        final int numMoved = mCount - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mSessions, index + 1, mSessions, index, numMoved);
            System.arraycopy(mLevels, index + 1, mLevels, index, numMoved);
        }
        --mCount;
    }

    /**
     * Returns true when an existing session's level was replaced, and false when a new pair was
     * appended.
     */
    public boolean update(final long session, final int level) {
        boolean res = false;
        final int index = findIndex(session);
        if (index != -1) {
            mLevels[index] = level;
            res = true;
        } else {
            add(session, level);
        }
        return res;
    }

    public void remove(final long session) {
        final int index = findIndex(session);
        if (index != -1) {
            removeAt(index);
        }
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Valid indices are 0 to getCount() - 1.
     */
    public long getSessionIdAt(final int index) {
        return mSessions[index];
    }

    public int getLevelAt(final int index) {
        return mLevels[index];
    }

    /**
     * Linear search that returns the first matching slot, or -1 when the session is not present.
     */
    public int findIndex(final long session) {
        int res = -1;
        for (int i = 0; i < mCount; ++i) {
            if (mSessions[i] == session) {
                res = i;
                break;
            }
        }
        return res;
    }

    public void reset() {
        // Keeps the arrays and their capacity; only the used count returns to 0.
        mCount = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCount);
        // The whole arrays are written, including unused slots beyond mCount.
        dest.writeLongArray(mSessions);
        dest.writeIntArray(mLevels);
    }

    public static final Parcelable.Creator<ActiveSpeakers> CREATOR
        = new Parcelable.Creator<ActiveSpeakers>() {
        public ActiveSpeakers createFromParcel(Parcel in) {
            return new ActiveSpeakers(in);
        }

        public ActiveSpeakers[] newArray(int size) {
            return new ActiveSpeakers[size];
        }
    };
}
