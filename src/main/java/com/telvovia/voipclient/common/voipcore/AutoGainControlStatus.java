/*
 * Immutable pair of automatic gain control flags, one for the microphone and one for the speaker,
 * that can be copied, Java-serialized or passed through a Bundle as a Parcelable. The parcel
 * constructor and writeToParcel must keep the same field order, which CREATOR relies on to rebuild
 * the object.
 */
package com.telvovia.voipclient.common.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AutoGainControlStatus implements Parcelable, Serializable {
    private static final long serialVersionUID = 6517076649505125095L;
    private final boolean mMicAgcEnabled;
    private final boolean mSpeakerAgcEnabled;

    public AutoGainControlStatus(boolean micAgcEnabled, boolean speakerAgcEnabled) {
        mMicAgcEnabled = micAgcEnabled;
        mSpeakerAgcEnabled = speakerAgcEnabled;
    }

    public AutoGainControlStatus(AutoGainControlStatus agcStatus) {
        mMicAgcEnabled = agcStatus.mMicAgcEnabled;
        mSpeakerAgcEnabled = agcStatus.mSpeakerAgcEnabled;
    }

    public boolean isMicAgcEnabled() {
        return mMicAgcEnabled;
    }

    public boolean isSpeakerAgcEnabled() {
        return mSpeakerAgcEnabled;
    }

    //******************************************************************************************************************
    // Needed by Bundle
    //******************************************************************************************************************


    private AutoGainControlStatus(Parcel parcel) {
        // Reads the fields in the order writeToParcel writes them, mic first and then speaker;
        // each boolean travels as an int, and any nonzero value reads back as true.
        mMicAgcEnabled = parcel.readInt() != 0;
        mSpeakerAgcEnabled = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0; swapping these two writes without also changing the reading
        // constructor would swap the flags on the receiving side.
        dest.writeInt(mMicAgcEnabled ? 1 : 0);
        dest.writeInt(mSpeakerAgcEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<AutoGainControlStatus> CREATOR = new Parcelable.Creator<AutoGainControlStatus>() {
        @Override
        public AutoGainControlStatus createFromParcel(Parcel in) {
            return new AutoGainControlStatus(in);
        }

        @Override
        public AutoGainControlStatus[] newArray(int size) {
            return new AutoGainControlStatus[size];
        }
    };

}
