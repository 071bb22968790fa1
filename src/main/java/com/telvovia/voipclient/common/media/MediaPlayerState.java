/*
 * Holds one snapshot of playback: a state code, position and duration in milliseconds, and a media
 * id, which the wrapper sets to the URL being played and to null for ringtones. Instances are
 * mutable and reused: the wrapper and MediaPlayer each keep their own and overwrite it with update
 * or assign, and a snapshot can be passed on as a Parcelable or Serializable.
 */
package com.telvovia.voipclient.common.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaPlayerState implements Parcelable, Serializable {
    /**
     * Kept fixed so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -8917913848653772246L;

    /**
     * Codes stored in mState; the wrapper moves between them as commands and player callbacks
     * arrive.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_SEEKING = 4;

    /**
     * A shared default holding IDLE, 0, 0 and a null id.
     */
    public static final MediaPlayerState IDLE_STATE_INSTANCE = new MediaPlayerState();

    private int mState = STATE_IDLE;
    private int mPosition = 0;
    private int mDuration = 0;
    private String mMediaId = null;

    public MediaPlayerState() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other scrambles the fields.
     */
    private MediaPlayerState(final Parcel parcel) {
        mState = parcel.readInt();
        mPosition = parcel.readInt();
        mDuration = parcel.readInt();
        mMediaId = parcel.readString();
    }

    public MediaPlayerState(final MediaPlayerState state) {
        assign(state);
    }

    /**
     * Copies every field, so the source can keep changing without affecting this copy; the id
     * string itself is shared.
     */
    public void assign(final MediaPlayerState state) {
        mState = state.mState;
        mPosition = state.mPosition;
        mDuration = state.mDuration;
        mMediaId = state.mMediaId;
    }

    public int getState() {
        return mState;
    }

    public void setState(final int state) {
        mState = state;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(final int position) {
        mPosition = position;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(final int duration) {
        mDuration = duration;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public void setMediaId(final String mediaId) {
        mMediaId = mediaId;
    }

    /**
     * Sets all four fields in one call, as the wrapper does for each report.
     */
    public void update(final int state, final int position, final int duration, final String mediaId) {
        mState = state;
        mPosition = position;
        mDuration = duration;
        mMediaId = mediaId;
    }

    //==============================================================================================
    // Parcelable
    //==============================================================================================

    public static final Parcelable.Creator<MediaPlayerState> CREATOR = new Parcelable.Creator<MediaPlayerState>() {
        public MediaPlayerState createFromParcel(Parcel parcel) {
            return new MediaPlayerState(parcel);
        }

        public MediaPlayerState[] newArray(int size) {
            return new MediaPlayerState[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(mState);
        parcel.writeInt(mPosition);
        parcel.writeInt(mDuration);
        parcel.writeString(mMediaId);
    }
}
