/*
 * Groups the sessions of one person and answers each query by combining them. Names and
 * identifiers come from the first session that has one. Roles, Q&A queue positions and creation
 * times take the lowest value, media types are ORed together, and a flag is true when any session
 * has it set. BundledAttendees empties and refills instances through removeAllAttendees and
 * addAttendee, and the session order in the list decides which name or identifier wins. Parceling
 * writes the session list as one serialized object.
 */
package com.telvovia.voipclient.common.conference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One person: the sessions that share an audio key, for example a console and its phone call.
 * Every query aggregates over the sessions.
 */
public class BundledAttendee implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every caller of getTempInstance shares this one instance, and it keeps the previous caller's
     * sessions until removeAllAttendees is called.
     */
    private static final BundledAttendee sTempInstance = new BundledAttendee();

    private ArrayList<Attendee> mAttendees = new ArrayList<Attendee>();

    /**
     * A shared scratch instance for the main thread.
     */
    public static BundledAttendee getTempInstance() {
        return sTempInstance;
    }

    public void removeAllAttendees() {
        mAttendees.clear();
    }

    public void addAttendee(Attendee attendee) {
        mAttendees.add(attendee);
    }

    public int getAttendeesCount() {
        return mAttendees.size();
    }

    public Attendee getAttendeeAt(int index) {
        return mAttendees.get(index);
    }

    public int findAttendeeIndexBySessionId(long sessionId) {
        for (int i = 0; i < mAttendees.size(); i++) {
            if (mAttendees.get(i).getAttendeeData().mSessionId == sessionId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The custom name, else the display name, else a phone number or e-mail.
     */
    public String getUIPrimaryIdentifier(Context context) {
        // All custom names are checked before any display name, so a custom name on the second
        // session beats a display name on the first.
        for (Attendee attendee : mAttendees) {
            if (!TextUtils.isEmpty(attendee.getAttendeeData().mCustomName)) {
                return attendee.getAttendeeData().mCustomName;
            }
        }
        for (Attendee attendee : mAttendees) {
            if (!TextUtils.isEmpty(attendee.getAttendeeData().mDisplayName)) {
                return attendee.getAttendeeData().mDisplayName;
            }
        }
        // With firstOnly, the identifiers come from the first session that has any, phone number
        // before e-mail. Example: a session with only the e-mail "a@x", then one with the phone
        // "123", gives "a@x".
        final String[] identifiers = extractNetworkIdentifiers(true);
        return identifiers != null ? identifiers[0] : "";
    }

    /**
     * A network identifier that the primary one doesn't already show, or "".
     */
    public String getUISecondaryIdentifier(Context context) {
        final String primary = getUIPrimaryIdentifier(context);
        // This pass looks at all sessions, so with the example above the secondary is "123" while
        // the primary is "a@x".
        final String[] identifiers = extractNetworkIdentifiers(false);
        if (identifiers != null) {
            for (String identifier : identifiers) {
                if (!identifier.equals(primary)) {
                    return identifier;
                }
            }
        }
        return "";
    }

    /**
     * Phone numbers and e-mails of the sessions, or null when there are none.
     */
    public String[] extractNetworkIdentifiers(boolean firstOnly) {
        final ArrayList<String> identifiers = new ArrayList<String>();
        for (Attendee attendee : mAttendees) {
            // Within a session the phone number comes before the e-mail; a value already collected
            // from an earlier session is skipped.
            for (String identifier : new String[]{attendee.getAttendeeData().mPhoneNumber,
                    attendee.getAttendeeData().mEmail}) {
                if (!TextUtils.isEmpty(identifier) && !identifiers.contains(identifier)) {
                    identifiers.add(identifier);
                }
            }
            // The stop is checked only after a whole session, so that session may add both its
            // phone number and its e-mail.
            if (firstOnly && !identifiers.isEmpty()) {
                break;
            }
        }
        return identifiers.isEmpty() ? null : identifiers.toArray(new String[identifiers.size()]);
    }

    /**
     * The highest role: the lowest role number among the sessions.
     */
    public int getRoleType() {
        int roleType = 0;
        for (Attendee attendee : mAttendees) {
            final int role = attendee.getAttendeeData().mRoleType;
            // 0 counts as no role: the first session's role is taken even when it is 0, then
            // replaced by any lower non-zero role. Example: roles 0, 3, 1 step through 0, 3, 1 and
            // return 1; roles 2, 0 return 2. The result is 0 only when every role is 0 or there
            // are no sessions.
            if (roleType == 0 || (role != 0 && role < roleType)) {
                roleType = role;
            }
        }
        return roleType;
    }

    public int getMediaType() {
        int mediaType = 0;
        for (Attendee attendee : mAttendees) {
            // Example: a console session with 0x20 and a phone call with 1 give 0x21.
            mediaType |= attendee.getAttendeeData().mMediaType;
        }
        return mediaType;
    }

    public boolean hasControlFacilities() {
        for (Attendee attendee : mAttendees) {
            final int mediaType = attendee.getAttendeeData().mMediaType;
            // In the media-type bits, 0 means console only and 0x20 is the console bit, so either
            // value marks a console session.
            if (mediaType == 0 || (mediaType & 0x20) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPstnAudioMediaType() {
        for (Attendee attendee : mAttendees) {
            // Needs the audio bit 1 and mIsPstn; the VoIP check below is the same with mIsPstn
            // false, so one bundle can report both.
            if ((attendee.getAttendeeData().mMediaType & 1) != 0 && attendee.getAttendeeData().mIsPstn) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVoipAudioMediaType() {
        for (Attendee attendee : mAttendees) {
            if ((attendee.getAttendeeData().mMediaType & 1) != 0 && !attendee.getAttendeeData().mIsPstn) {
                return true;
            }
        }
        return false;
    }

    public boolean isMuteActual() {
        for (Attendee attendee : mAttendees) {
            if (attendee.getAttendeeData().mMuteActual) {
                return true;
            }
        }
        return false;
    }

    public boolean isHoldActual() {
        for (Attendee attendee : mAttendees) {
            if (attendee.getAttendeeData().mHoldActual) {
                return true;
            }
        }
        return false;
    }

    public boolean isQaTalk() {
        for (Attendee attendee : mAttendees) {
            if (attendee.getQaStatusData().mIsQaTalk) {
                return true;
            }
        }
        return false;
    }

    public boolean isQaRequest() {
        for (Attendee attendee : mAttendees) {
            if (attendee.getQaStatusData().mIsQaRequest) {
                return true;
            }
        }
        return false;
    }

    /**
     * The earliest queue position of a Q&A request, or Long.MAX_VALUE without one.
     */
    public long getQaRequestOrder() {
        // Sessions without a pending request are skipped, so their queue positions don't count.
        long order = Long.MAX_VALUE;
        for (Attendee attendee : mAttendees) {
            if (attendee.getQaStatusData().mIsQaRequest) {
                order = Math.min(order, attendee.getQaStatusData().mRequestOrder);
            }
        }
        return order;
    }

    /**
     * The earliest creation time, in server seconds.
     */
    public long getCreationTime() {
        long time = Long.MAX_VALUE;
        for (Attendee attendee : mAttendees) {
            time = Math.min(time, attendee.getAttendeeData().mCreationTime);
        }
        // Long.MAX_VALUE only seeds the minimum; an empty bundle returns 0 instead.
        return mAttendees.isEmpty() ? 0 : time;
    }

    /**
     * 0 speaking now, 1 spoke recently, 2 not present: the most active session's state.
     */
    public int peekActiveSpeakerState() {
        int state = Attendee.ActiveSpeakerStatusData.STATE_NONE;
        for (Attendee attendee : mAttendees) {
            // The state constants run from current (0) to none (2), so the minimum is the most
            // active session's state; an empty bundle stays at STATE_NONE.
            state = Math.min(state, attendee.getActiveSpeakerStatusData().peekState());
        }
        return state;
    }

    public int getActiveSpeakerLevel() {
        int level = 0;
        for (Attendee attendee : mAttendees) {
            // Starting at 0 means negative levels never bring the result below 0.
            level = Math.max(level, attendee.getActiveSpeakerStatusData().getLevel());
        }
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mAttendees);
    }

    public static final Parcelable.Creator<BundledAttendee> CREATOR = new Parcelable.Creator<BundledAttendee>() {
        @SuppressWarnings("unchecked")
        public BundledAttendee createFromParcel(Parcel in) {
            final BundledAttendee bundledAttendee = new BundledAttendee();
            bundledAttendee.mAttendees = (ArrayList<Attendee>) in.readSerializable();
            return bundledAttendee;
        }

        public BundledAttendee[] newArray(int size) {
            return new BundledAttendee[size];
        }
    };
}
