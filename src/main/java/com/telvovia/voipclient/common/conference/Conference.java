/*
 * Holds the server's conference data, or none; isValid() tells which, reset() returns to none, and
 * assign() copies another conference. The conference crosses a Parcel by Java serialization of
 * that data, so ConferenceData must stay serializable.
 */
package com.telvovia.voipclient.common.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The conference as the server describes it; valid once its data has been set.
 */
public class Conference implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every field is a primitive, so the clone is a full copy.
     */
    public static class ConferenceData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public boolean mIsLockActive;
        public boolean mIsRecordingActive;
        public boolean mIsQaActive;
        /**
         * Server time in seconds.
         */
        public long mCreationTime;

        @Override
        public ConferenceData clone() {
            try {
                return (ConferenceData) super.clone();
            } catch (CloneNotSupportedException e) {
                // This cannot happen, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    private ConferenceData mConferenceData = null;

    public Conference() {
    }

    public boolean isValid() {
        return mConferenceData != null;
    }

    public void reset() {
        mConferenceData = null;
    }

    /**
     * Returns the held object itself, so changes to it change this conference.
     */
    public ConferenceData getConferenceData() {
        return mConferenceData;
    }

    public void setConferenceData(ConferenceData conferenceData) {
        mConferenceData = conferenceData;
    }

    /**
     * Deep copy.
     */
    public void assign(Conference conference) {
        // Cloning keeps later changes to the source from reaching this copy; an invalid source
        // leaves this one invalid.
        mConferenceData = conference.isValid() ? conference.mConferenceData.clone() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mConferenceData);
    }

    public static final Parcelable.Creator<Conference> CREATOR = new Parcelable.Creator<Conference>() {
        public Conference createFromParcel(Parcel in) {
            final Conference conference = new Conference();
            // Reads back what writeToParcel wrote; the cast fails if the serialized object is not
            // a ConferenceData.
            conference.mConferenceData = (ConferenceData) in.readSerializable();
            return conference;
        }

        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };
}
