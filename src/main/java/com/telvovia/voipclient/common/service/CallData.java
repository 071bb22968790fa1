package com.telvovia.voipclient.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Data the caller attaches to a call (for instance its call profile). The service keeps it for the
 * whole call and hands it back in every CallState.
 */
public class CallData implements Parcelable, Serializable {

    private static final long serialVersionUID = -2318876150731953342L;

    private final Serializable mData;

    public CallData(Serializable data) {
        mData = data;
    }

    public Serializable getData() {
        return mData;
    }

    //==============================================================================================
    // Parcelable
    //==============================================================================================

    public static final Parcelable.Creator<CallData> CREATOR = new Parcelable.Creator<CallData>() {
        public CallData createFromParcel(Parcel parcel) {
            return new CallData(parcel.readSerializable());
        }

        public CallData[] newArray(int size) {
            return new CallData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(mData);
    }
}
