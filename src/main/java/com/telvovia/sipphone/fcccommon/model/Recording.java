package com.telvovia.sipphone.fcccommon.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One conference recording: start time and duration in ms, the media URL, and whether the server
 * has deleted it.
 */
public class Recording implements Parcelable {

	private final long mTime;
	private final long mDuration;
	private final String mUrl;
	private final boolean mDeleted;

	/**
	 * The older format: date and duration are whole seconds given as strings; an unreadable one
	 * gives 0. These recordings are never deleted.
	 */
	public Recording(String date, String duration, String url) {
		this(parseSeconds(date) * 1000L, parseSeconds(duration) * 1000L, url, false);
	}

	public Recording(long time, long duration, String url, boolean deleted) {
		mTime = time;
		mDuration = duration;
		mUrl = url;
		mDeleted = deleted;
	}

	private static long parseSeconds(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public long getTime() {
		return mTime;
	}

	public long getDuration() {
		return mDuration;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mTime);
		dest.writeLong(mDuration);
		dest.writeString(mUrl);
		dest.writeInt(mDeleted ? 1 : 0);
	}

	public static final Parcelable.Creator<Recording> CREATOR = new Parcelable.Creator<Recording>() {
		@Override
		public Recording createFromParcel(Parcel source) {
			return new Recording(source.readLong(), source.readLong(), source.readString(), source.readInt() != 0);
		}

		@Override
		public Recording[] newArray(int size) {
			return new Recording[size];
		}
	};
}
