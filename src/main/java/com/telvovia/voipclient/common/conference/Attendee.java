/*
 * Holds the state of one conference session in three parts: the roster data from the join message,
 * the Q&A status and the active-speaker level. An instance is built from a join notification, and
 * the copy constructor makes an independent copy. It moves between components either serialized or
 * through the Parcelable creator, which writes the three parts as serialized objects followed by
 * the service flag. The getters return the live parts, so changes made through them alter this
 * attendee.
 */
package com.telvovia.voipclient.common.conference;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.Serializable;

/**
 * One session in the conference: a console, a phone call or a VoIP call.
 */
public class Attendee implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public static class AttendeeData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        /**
         * The session id is the key that Attendees and BundledAttendees use to match an update to
         * the session it replaces.
         */
        public long mSessionId;
        public String mDisplayName;
        public String mPhoneNumber;
        public String mEmail;
        public String mCustomName;
        /**
         * The audio comes through the phone network rather than VoIP.
         */
        public boolean mIsPstn;
        /**
         * 1 moderator, 2 speaker, 3 listener.
         */
        public int mRoleType;
        /**
         * Bit mask: 1 audio, 2 or 4 screen sharing, 8 or 0x10 video, 0x20 console; 0 console only.
         */
        public int mMediaType;
        /**
         * Links a phone call to the console session; 0 for none.
         */
        public int mAudioKey;
        public int mGainRx;
        public int mGainTx;
        public int mMuteTypeSelf;
        public int mMuteTypeModerator;
        public int mMuteTypeQa;
        public boolean mMuteActual;
        public boolean mHoldActual;
        public boolean mHoldModerator;
        public boolean mHoldSelf;
        /**
         * Server time in seconds.
         */
        public long mCreationTime;

        public void setCustomName(String customName) {
            mCustomName = customName;
        }

        @Override
        public AttendeeData clone() {
            // Object.clone copies each field as is; every field here is a primitive or a String,
            // so the copy shares nothing mutable with the original.
            try {
                return (AttendeeData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class QaStatusData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public long mSessionId;
        public boolean mIsQaRequest;
        public boolean mIsQaTalk;
        /**
         * Position of the request in the server's queue.
         */
        public long mRequestOrder;

        /**
         * Copies every field, the session id included.
         */
        public void assign(QaStatusData data) {
            mSessionId = data.mSessionId;
            mIsQaRequest = data.mIsQaRequest;
            mIsQaTalk = data.mIsQaTalk;
            mRequestOrder = data.mRequestOrder;
        }

        @Override
        public QaStatusData clone() {
            try {
                return (QaStatusData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class ActiveSpeakerStatusData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public static final int STATE_CURRENT = 0;
        public static final int STATE_LAST = 1;
        public static final int STATE_NONE = 2;

        /* Speakers that leave the engine's list get no more updates, so the state decays by time */
        private static final long CURRENT_TIMEOUT = 3 * 1000;
        private static final long LAST_TIMEOUT = 30 * 1000;

        private int mLevel = 0;
        private long mUpdateTime = 0;

        public void update(int level) {
            mLevel = level;
            // elapsedRealtime counts from boot and keeps running in deep sleep, so changes to the
            // wall clock don't shift the computed age.
            mUpdateTime = SystemClock.elapsedRealtime();
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * Example, after update(5) at time t: at t+1 s the age is 1000, the level is above 0 and
         * the age is under 3000, so STATE_CURRENT; at t+10 s STATE_LAST; from t+30 s on
         * STATE_NONE. A level of 0 gives STATE_LAST for the first 30 s. An instance never updated
         * has mUpdateTime 0 and reads STATE_NONE.
         */
        public int peekState() {
            final long age = SystemClock.elapsedRealtime() - mUpdateTime;
            if (mUpdateTime == 0 || age >= LAST_TIMEOUT) {
                return STATE_NONE;
            }
            return mLevel > 0 && age < CURRENT_TIMEOUT ? STATE_CURRENT : STATE_LAST;
        }

        @Override
        public ActiveSpeakerStatusData clone() {
            try {
                return (ActiveSpeakerStatusData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private AttendeeData mAttendeeData;
    private QaStatusData mQaStatusData;
    private ActiveSpeakerStatusData mActiveSpeakerStatusData;
    private boolean mIsServiceAttendee;

    public Attendee(RtMessages.NotifyJoinRtMessage joinMessage) {
        // The join message's AttendeeData is kept as it is, not cloned, so later changes to that
        // object show up in this attendee.
        mAttendeeData = joinMessage.mAttendeeData;
        mQaStatusData = new QaStatusData();
        // The Q&A status starts with no request and no talk, tied to this session's id.
        mQaStatusData.mSessionId = mAttendeeData.mSessionId;
        mActiveSpeakerStatusData = new ActiveSpeakerStatusData();
        mIsServiceAttendee = joinMessage.mIsServiceAttendee;
    }

    /**
     * Deep copy.
     */
    public Attendee(Attendee attendee) {
        // Each part is cloned, so changes to the copy don't reach the source.
        mAttendeeData = attendee.mAttendeeData.clone();
        mQaStatusData = attendee.mQaStatusData.clone();
        mActiveSpeakerStatusData = attendee.mActiveSpeakerStatusData.clone();
        mIsServiceAttendee = attendee.mIsServiceAttendee;
    }

    /**
     * The server's own internal sessions, never shown.
     */
    public boolean isServiceAttendee() {
        return mIsServiceAttendee;
    }

    public AttendeeData getAttendeeData() {
        return mAttendeeData;
    }

    public QaStatusData getQaStatusData() {
        return mQaStatusData;
    }

    public ActiveSpeakerStatusData getActiveSpeakerStatusData() {
        return mActiveSpeakerStatusData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mAttendeeData);
        dest.writeSerializable(mQaStatusData);
        dest.writeSerializable(mActiveSpeakerStatusData);
        dest.writeInt(mIsServiceAttendee ? 1 : 0);
    }

    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        public Attendee createFromParcel(Parcel in) {
            // The creator goes through the join-message constructor and then overwrites the Q&A
            // and speaker parts and the service flag with the parceled values. The reads follow
            // writeToParcel's order.
            final RtMessages.NotifyJoinRtMessage joinMessage = new RtMessages.NotifyJoinRtMessage();
            joinMessage.mAttendeeData = (AttendeeData) in.readSerializable();
            final Attendee attendee = new Attendee(joinMessage);
            attendee.mQaStatusData = (QaStatusData) in.readSerializable();
            attendee.mActiveSpeakerStatusData = (ActiveSpeakerStatusData) in.readSerializable();
            attendee.mIsServiceAttendee = in.readInt() != 0;
            return attendee;
        }

        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };
}
