/*
 * Keeps the conference's attendees in a list with at most one entry per session id, found by a
 * linear search on that id. updateAttendee stores the given instance itself, not a copy, so the
 * caller and this list share it. The whole list is parceled as one serialized ArrayList.
 */
package com.telvovia.voipclient.common.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Attendees of the conference, one for each session id.
 */
public class Attendees implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<Attendee> mAttendees = new ArrayList<Attendee>();

    public Attendees() {
    }

    public void reset() {
        mAttendees.clear();
    }

    private int indexOf(long sessionId) {
        for (int i = 0; i < mAttendees.size(); i++) {
            if (mAttendees.get(i).getAttendeeData().mSessionId == sessionId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the attendee of the same session, or adds it.
     */
    public void updateAttendee(Attendee attendee) {
        final int index = indexOf(attendee.getAttendeeData().mSessionId);
        if (index != -1) {
            // Replacing in place keeps the session at its position in the list.
            mAttendees.set(index, attendee);
        } else {
            mAttendees.add(attendee);
        }
    }

    public Attendee removeAttendee(long sessionId) {
        final int index = indexOf(sessionId);
        // Returns null when the session isn't present, so a second removal of the same session
        // returns null and changes nothing.
        return index != -1 ? mAttendees.remove(index) : null;
    }

    public Attendee findAttendee(long sessionId) {
        final int index = indexOf(sessionId);
        return index != -1 ? mAttendees.get(index) : null;
    }

    public int getAttendeesCount() {
        return mAttendees.size();
    }

    public Attendee getAttendeeAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus one.
        return mAttendees.get(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mAttendees);
    }

    public static final Parcelable.Creator<Attendees> CREATOR = new Parcelable.Creator<Attendees>() {
        @SuppressWarnings("unchecked")
        public Attendees createFromParcel(Parcel in) {
            final Attendees attendees = new Attendees();
            attendees.mAttendees = (ArrayList<Attendee>) in.readSerializable();
            return attendees;
        }

        public Attendees[] newArray(int size) {
            return new Attendees[size];
        }
    };
}
