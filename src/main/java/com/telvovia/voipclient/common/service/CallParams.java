/*
 * Holds a call's audio settings in public mutable fields and moves them between processes either
 * as a Parcel or through Java serialization. The copy constructor, the private Parcel constructor
 * and writeToParcel all handle the same seven fields, and CREATOR rebuilds an instance from the
 * Parcel stream.
 */
package com.telvovia.voipclient.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.voipclient.common.voipcore.EchoControlStatus;

import java.io.Serializable;

/**
 * Audio parameters of the call: the codecs (by name, as CodecInfo.toString gives them), the
 * preferred codec index (-1 for the engine's choice), echo control client mode, automatic gain
 * control and noise suppression. A new instance holds the defaults applied to a new call.
 */
public class CallParams implements Parcelable, Serializable {

    /**
     * Fixed stream identifier for Java serialization; a reader whose class declares a different
     * value rejects the stream.
     */
    private static final long serialVersionUID = 4387702133165418841L;

    /**
     * Null until filled in; writeStringArray and createStringArray carry a null array across a
     * Parcel as null, not as an empty array.
     */
    public String[] mAvailableCodecs = null;
    public String mActiveCodec = null;
    public int mPreferredCodec = -1;
    public int mEchoControlMode = EchoControlStatus.CLIENT_MODE_NORMAL;
    public boolean mMicAgcEnabled = true;
    public boolean mSpeakerAgcEnabled = false;
    public boolean mNoiseSuppressionEnabled = true;

    public CallParams() {
    }

    /**
     * Shallow copy: the codec array reference is shared, so changing one of its elements through
     * either instance shows in the other.
     */
    public CallParams(CallParams params) {
        mAvailableCodecs = params.mAvailableCodecs;
        mActiveCodec = params.mActiveCodec;
        mPreferredCodec = params.mPreferredCodec;
        mEchoControlMode = params.mEchoControlMode;
        mMicAgcEnabled = params.mMicAgcEnabled;
        mSpeakerAgcEnabled = params.mSpeakerAgcEnabled;
        mNoiseSuppressionEnabled = params.mNoiseSuppressionEnabled;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each boolean travels as an
     * int, and any nonzero value reads back as true.
     */
    private CallParams(Parcel parcel) {
        mAvailableCodecs = parcel.createStringArray();
        mActiveCodec = parcel.readString();
        mPreferredCodec = parcel.readInt();
        mEchoControlMode = parcel.readInt();
        mMicAgcEnabled = parcel.readInt() != 0;
        mSpeakerAgcEnabled = parcel.readInt() != 0;
        mNoiseSuppressionEnabled = parcel.readInt() != 0;
    }

    //==============================================================================================
    // Parcelable
    //==============================================================================================

    public static final Parcelable.Creator<CallParams> CREATOR = new Parcelable.Creator<CallParams>() {
        public CallParams createFromParcel(Parcel parcel) {
            return new CallParams(parcel);
        }

        public CallParams[] newArray(int size) {
            return new CallParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match the Parcel constructor. A new field has to be added at the same
        // position in both, or every field after it is read into the wrong member.
        parcel.writeStringArray(mAvailableCodecs);
        parcel.writeString(mActiveCodec);
        parcel.writeInt(mPreferredCodec);
        parcel.writeInt(mEchoControlMode);
        parcel.writeInt(mMicAgcEnabled ? 1 : 0);
        parcel.writeInt(mSpeakerAgcEnabled ? 1 : 0);
        parcel.writeInt(mNoiseSuppressionEnabled ? 1 : 0);
    }
}
