/*
 * Immutable description of a codec, made of a name, a channel count, a frequency and a rate, that
 * can be copied or sent through a Bundle as a Parcelable. The parcel constructor and writeToParcel
 * share one field order, and CREATOR uses that constructor to rebuild instances.
 */
package com.telvovia.voipclient.common.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

public class CodecInfo implements Parcelable {
    private final String mName;
    private final int mChannels;
    private final int mFrequency;
    private final int mRate;

    public CodecInfo(String name, int channels, int freq, int rate) {
        mName = name;
        mChannels = channels;
        mFrequency = freq;
        mRate = rate;
    }

    public CodecInfo(CodecInfo codecInfo) {
        mName = codecInfo.mName;
        mChannels = codecInfo.mChannels;
        mFrequency = codecInfo.mFrequency;
        mRate = codecInfo.mRate;
    }

    public String getName() {
        return mName;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getFrequence() {
        return mFrequency;
    }

    public int getRate() {
        return mRate;
    }

    @Override
    public String toString() {
        // Joins the four fields with colons, e.g. name N with 1 channel, frequency 8000 and rate
        // 64000 gives N:1:8000:64000; a null name prints as null.
        return mName + ":" + mChannels + ":" + mFrequency + ":" + mRate;
    }

    //******************************************************************************************************************
    // Needed by Bundle
    //******************************************************************************************************************

    private CodecInfo(Parcel parcel) {
        // Order must match writeToParcel: the name string first, then channels, frequency and rate
        // as ints.
        mName = parcel.readString();
        mChannels = parcel.readInt();
        mFrequency = parcel.readInt();
        mRate = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must be mirrored in the private parcel constructor, or the
        // fields will be read into the wrong places.
        dest.writeString(mName);
        dest.writeInt(mChannels);
        dest.writeInt(mFrequency);
        dest.writeInt(mRate);
    }

    public static final Parcelable.Creator<CodecInfo> CREATOR = new Parcelable.Creator<CodecInfo>() {
        @Override
        public CodecInfo createFromParcel(Parcel in) {
            return new CodecInfo(in);
        }

        @Override
        public CodecInfo[] newArray(int size) {
            return new CodecInfo[size];
        }
    };

}
