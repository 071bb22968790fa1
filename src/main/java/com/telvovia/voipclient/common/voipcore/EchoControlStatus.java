/*
 * Immutable echo control settings, made of an enabled flag, a general EC mode, a mobile AECM mode
 * and a comfort noise flag, that can be copied, Java-serialized or sent through a Bundle as a
 * Parcelable. The int constructor maps a simple client mode onto these settings and getClientMode
 * maps them back, so the two must be changed together.
 */
package com.telvovia.voipclient.common.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EchoControlStatus implements Parcelable, Serializable {
    private static final long serialVersionUID = -4292419458937516716L;

    /*
     * Client modes map onto EC_MODE_AECM: NORMAL uses AECM_MODE_QUIET_EARPIECE_OR_HEADSET,
     * AGGRESSIVE uses AECM_MODE_EARPIECE, DISABLED turns echo control off.
     */
    public static final int CLIENT_MODE_NORMAL = 1;
    public static final int CLIENT_MODE_AGGRESSIVE = 2;
    public static final int CLIENT_MODE_DISABLED = 0;

    // General modes
    public static final int EC_MODE_UNCHANGED = 0;    /** Leave the EC mode unchanged */
    public static final int EC_MODE_DEFAULT = 1;    /** Default echo cancellation mode. */
    public static final int EC_MODE_CONFERENCE = 2;    /** Optimized for conferencing */
    public static final int EC_MODE_AEC = 3;
    public static final int EC_MODE_AECM = 4;

    // For android mobile echo cancellation
    public static final int AECM_MODE_QUIET_EARPIECE_OR_HEADSET = 0;    /** Quiet earpiece or headset use */
    public static final int AECM_MODE_EARPIECE = 1;
    public static final int AECM_MODE_LOUD_EARPIECE = 2;
    public static final int AECM_MODE_SPEAKERPHONE = 3;
    public static final int AECM_MODE_LOUD_SPEAKERPHONE = 4;

    private final boolean mEcEnabled;
    private final int mEcMode;
    private final int mAecmMode;
    private final boolean mCngEnabled;

    /**
     * Any value other than CLIENT_MODE_DISABLED enables echo control, and any value other than
     * CLIENT_MODE_NORMAL, including DISABLED and unknown values, selects AECM_MODE_EARPIECE; the
     * EC mode is always AECM and comfort noise is off.
     */
    public EchoControlStatus(int clientMode) {
        mEcEnabled = (clientMode != CLIENT_MODE_DISABLED);
        mEcMode = EC_MODE_AECM;
        mAecmMode = ((clientMode == CLIENT_MODE_NORMAL) ? AECM_MODE_QUIET_EARPIECE_OR_HEADSET : AECM_MODE_EARPIECE);
        mCngEnabled = false;
    }

    public EchoControlStatus(boolean ecEnabled, int ecMode, int aecmMode, boolean cngEnabled) {
        mEcEnabled = ecEnabled;
        mEcMode = ecMode;
        mAecmMode = aecmMode;
        mCngEnabled = cngEnabled;
    }

    public EchoControlStatus(EchoControlStatus ecStatus) {
        mEcEnabled = ecStatus.mEcEnabled;
        mEcMode = ecStatus.mEcMode;
        mAecmMode = ecStatus.mAecmMode;
        mCngEnabled = ecStatus.mCngEnabled;
    }

    public boolean isEcEnabled() {
        return mEcEnabled;
    }

    public int getEcMode() {
        return mEcMode;
    }

    public int getAecmMode() {
        return mAecmMode;
    }

    public boolean isCngEnabled() {
        return mCngEnabled;
    }

    public int getClientMode() {
        // Reverses the int constructor, with the disabled check first, so new EchoControlStatus(0)
        // reports DISABLED although it stores AECM_MODE_EARPIECE; an unknown client mode such as 7
        // comes back as AGGRESSIVE, and any other AECM mode, e.g. LOUD_SPEAKERPHONE from the
        // four-argument constructor, reports NORMAL.
        int clientMode = CLIENT_MODE_NORMAL;
        if (!mEcEnabled) {
            clientMode = CLIENT_MODE_DISABLED;
        } else if (mAecmMode == AECM_MODE_EARPIECE) {
            clientMode = CLIENT_MODE_AGGRESSIVE;
        }

        return clientMode;
    }

    //******************************************************************************************************************
    // Needed by Bundle
    //******************************************************************************************************************


    private EchoControlStatus(Parcel parcel) {
        // Field order mirrors writeToParcel: enabled flag, EC mode, AECM mode, then comfort noise,
        // with each boolean read as true for any nonzero int.
        mEcEnabled = parcel.readInt() != 0;
        mEcMode = parcel.readInt();
        mAecmMode = parcel.readInt();
        mCngEnabled = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0, and the four writes must keep the order in which the parcel
        // constructor reads them.
        dest.writeInt(mEcEnabled ? 1 : 0);
        dest.writeInt(mEcMode);
        dest.writeInt(mAecmMode);
        dest.writeInt(mCngEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<EchoControlStatus> CREATOR = new Parcelable.Creator<EchoControlStatus>() {
        @Override
        public EchoControlStatus createFromParcel(Parcel in) {
            return new EchoControlStatus(in);
        }

        @Override
        public EchoControlStatus[] newArray(int size) {
            return new EchoControlStatus[size];
        }
    };

}
