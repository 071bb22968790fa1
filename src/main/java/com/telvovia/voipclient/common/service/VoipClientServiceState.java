/*
 * An immutable, serializable snapshot of a call: its parameters, calling name, calling number and
 * call data, each set once in the constructor and read through getters.
 */
package com.telvovia.voipclient.common.service;

import java.io.Serializable;

public class VoipClientServiceState implements Serializable {

    /**
     * An explicit version id, so deserialization compares this value instead of one computed from
     * the class layout.
     */
    private static final long serialVersionUID = 6060488981260886380L;

    private final CallParams mCallParams;
    private final String mCallingName;
    private final String mCallingNumber;
    private final CallData mCallData;

    /**
     * Serialization fails with NotSerializableException if the CallParams or CallData instances
     * passed in are not Serializable.
     */
    public VoipClientServiceState(CallParams callParams, String callingName, String callingNumber, CallData callData) {
        mCallParams = callParams;
        mCallingName = callingName;
        mCallingNumber = callingNumber;
        mCallData = callData;
    }

    public CallParams getCallParams() {
        return mCallParams;
    }

    public String getCallingName() {
        return mCallingName;
    }

    public String getCallingNumber() {
        return mCallingNumber;
    }

    public CallData getCallData() {
        return mCallData;
    }

}
