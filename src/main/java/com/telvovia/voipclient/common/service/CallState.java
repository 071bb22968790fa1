package com.telvovia.voipclient.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the service's call. Call state bits: 0x20000000 while the call is being set up,
 * 0x10000000 once it is established, 0x08000000 while it is ending, 0x40000000 for a state the
 * screen sets itself until the service answers; the low bits carry the engine's CALL_STATE_*.
 * Hold and mute states: 0 off, 1 on, 0x40000002 turning on, 0x40000003 turning off. Active media
 * types: one bit per VoipClientWrapper.MEDIA_TYPE_* (1 audio).
 */
public class CallState implements Parcelable {

    public static final int CALL_ESTABLISHED = 0x10000000;
    public static final int CALL_CONNECTING = 0x20000000;
    public static final int CALL_ENDING = 0x08000000;
    public static final int PENDING = 0x40000000;
    public static final int PENDING_ON = 0x40000002;
    public static final int PENDING_OFF = 0x40000003;

    private static final CallState sTransientCopy = new CallState();

    private int mCallState = 0;
    private int mHoldState = 0;
    private int mMuteState = 0;
    private int mActiveMediaTypes = 0;
    private long mSessionId = 0;
    private CallData mCallData = null;

    public CallState() {
    }

    private CallState(Parcel parcel) {
        mCallState = parcel.readInt();
        mHoldState = parcel.readInt();
        mMuteState = parcel.readInt();
        mActiveMediaTypes = parcel.readInt();
        mSessionId = parcel.readLong();
        mCallData = (parcel.readInt() != 0) ? CallData.CREATOR.createFromParcel(parcel) : null;
    }

    public void assign(CallState state) {
        mCallState = state.mCallState;
        mHoldState = state.mHoldState;
        mMuteState = state.mMuteState;
        mActiveMediaTypes = state.mActiveMediaTypes;
        mSessionId = state.mSessionId;
        mCallData = state.mCallData;
    }

    /**
     * A copy in one shared object, for a short-lived change that is passed on at once.
     */
    public CallState getTransientCopy() {
        sTransientCopy.assign(this);
        return sTransientCopy;
    }

    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int callState) {
        mCallState = callState;
    }

    public int getHoldState() {
        return mHoldState;
    }

    public void setHoldState(int holdState) {
        mHoldState = holdState;
    }

    public int getMuteState() {
        return mMuteState;
    }

    public void setMuteState(int muteState) {
        mMuteState = muteState;
    }

    public int getActiveMediaTypes() {
        return mActiveMediaTypes;
    }

    public void setActiveMediaTypes(int activeMediaTypes) {
        mActiveMediaTypes = activeMediaTypes;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public CallData getCallData() {
        return mCallData;
    }

    public void setCallData(CallData callData) {
        mCallData = callData;
    }

    //==============================================================================================
    // Parcelable
    //==============================================================================================

    public static final Parcelable.Creator<CallState> CREATOR = new Parcelable.Creator<CallState>() {
        public CallState createFromParcel(Parcel parcel) {
            return new CallState(parcel);
        }

        public CallState[] newArray(int size) {
            return new CallState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mCallState);
        parcel.writeInt(mHoldState);
        parcel.writeInt(mMuteState);
        parcel.writeInt(mActiveMediaTypes);
        parcel.writeLong(mSessionId);
        if (mCallData != null) {
            parcel.writeInt(1);
            mCallData.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }
}
