/*
 * Groups conference, attendees and groups into one unit that can travel through an Android Parcel
 * or through Java serialization. The fields are public and final, so owners change their contents
 * directly, and reset clears all three in place, keeping the same objects.
 */
package com.telvovia.voipclient.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Groups;

import java.io.Serializable;

public class VoipServiceConferenceState implements Parcelable, Serializable {

    private static final long serialVersionUID = -6363733732487392943L;

    /**
     * The static CREATOR field is what Android's Parcelable mechanism uses to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<VoipServiceConferenceState> CREATOR =
            new Parcelable.Creator<VoipServiceConferenceState>() {
                @Override
                public VoipServiceConferenceState createFromParcel(Parcel in) {
                    return new VoipServiceConferenceState(in);
                }

                public VoipServiceConferenceState[] newArray(int size) {
                    return new VoipServiceConferenceState[size];
                }
            };

    public final Conference mConference;
    public final Attendees mAttendees;
    public final Groups mGroups;

    public VoipServiceConferenceState() {
        mConference = new Conference();
        mAttendees = new Attendees();
        mGroups = new Groups();
    }

    /**
     * Reads must follow the order used by writeToParcel (conference, attendees, groups); any other
     * order reads the wrong object into each field.
     */
    private VoipServiceConferenceState(final Parcel parcel) {
        mConference = parcel.readParcelable(Conference.class.getClassLoader());
        mAttendees = parcel.readParcelable(Attendees.class.getClassLoader());
        mGroups = parcel.readParcelable(Groups.class.getClassLoader());
    }

    public void reset() {
        mConference.reset();
        mAttendees.reset();
        mGroups.reset();
    }

    @Override
    public int describeContents() {
        // Zero marks the parcel content as holding no special objects such as file descriptors.
        return 0;
    }

    /**
     * The order written here fixes the order the private Parcel constructor must read back.
     */
    public void writeToParcel(final Parcel parcel, final int flag) {
        parcel.writeParcelable(mConference, flag);
        parcel.writeParcelable(mAttendees, flag);
        parcel.writeParcelable(mGroups, flag);
    }

}
