/*
 * Turns an account reply's "subscription" object into six numbered attributes, four on/off
 * switches and two minute counts, and carries them between Android components as a Parcelable.
 * createFromJsonObject adds them in id order 0 to 5. The typed getters look each one up by id and
 * cast it to its expected type. duplicate and the parcel creator rebuild the list one attribute at
 * a time. All six ids are present after createFromJsonObject, but an instance made with the
 * no-argument constructor starts empty, and its getters then throw.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An account's conference preferences. Ids: 0 entry and exit tones, 1 announce the caller count,
 * 2 show all participants, 3 ask for a job code (on/off); 4 wait for the host, 5 continue without
 * the host (minutes, 0 for none).
 */
public class ConferenceAttributes implements Parcelable {

	private static final String ON = "on";
	private static final String OFF = "off";

	/**
	 * An array position is the attribute id the creation loop gives that key, so these keys get
	 * ids 0 to 3; reordering the array changes what each getter returns.
	 */
	private static final String[] ON_OFF_KEYS = { "entry_and_exit_tone", "announce_caller_count", "display_al", "ask_job_code" };
	private static final String WAIT_FOR_HOST_KEY = "wait_for_host";
	private static final String CONTINUE_WITHOUT_HOST_KEY = "continue_without_host";

	private final ArrayList<AbsAttribute> mAttributes = new ArrayList<AbsAttribute>();

	public ConferenceAttributes() {
	}

	/**
	 * Reads the attributes from the "subscription" of an account reply. A non-zero "retcode"
	 * throws; so does a missing key.
	 */
	public static ConferenceAttributes createFromJsonObject(JSONObject jsonObject) throws Exception {
		int returnCode = jsonObject.getInt("retcode");
		if (returnCode != 0) {
			// The return code is checked before the subscription is read, so an error reply never
			// yields a partly filled object.
			throw new ServerApiException(returnCode, jsonObject);
		}
		JSONObject subscription = jsonObject.getJSONObject("subscription");

		ConferenceAttributes attributes = new ConferenceAttributes();
		for (int i = 0; i < ON_OFF_KEYS.length; i++) {
			// Any value other than "on", compared without case, reads as off: "ON" is on and "yes"
			// is off.
			attributes.addAttribute(new OnOffAttribute(i, ON.equalsIgnoreCase(subscription.getString(ON_OFF_KEYS[i]))));
		}
		attributes.addAttribute(new TimeAttribute(4, parseMinutes(subscription.getString(WAIT_FOR_HOST_KEY))));
		attributes.addAttribute(new TimeAttribute(5, parseMinutes(subscription.getString(CONTINUE_WITHOUT_HOST_KEY))));
		return attributes;
	}

	/**
	 * "on" and "off" mean no minutes.
	 */
	private static int parseMinutes(String value) {
		try {
			// Example: " 15 " trims to 15. A negative number passes through unchanged, and
			// TimeAttribute.getAttributeValue then treats it like zero.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void addAttribute(AbsAttribute attribute) {
		// Ids are not checked for duplicates; getAttribute returns the first match, so the getters
		// never see a later attribute with the same id.
		mAttributes.add(attribute);
	}

	/**
	 * Null when no attribute has that id.
	 */
	public AbsAttribute getAttribute(int id) {
		for (AbsAttribute attribute : mAttributes) {
			if (attribute.mId == id) {
				return attribute;
			}
		}
		return null;
	}

	public ConferenceAttributes duplicate() {
		ConferenceAttributes copy = new ConferenceAttributes();
		for (AbsAttribute attribute : mAttributes) {
			// Each attribute rebuilds itself through its own duplicate, and the list order is
			// kept.
			copy.addAttribute(attribute.duplicate());
		}
		return copy;
	}

	// The getters throw when the attribute is missing or of another type.

	public boolean getEntryExitTonesAttributeValue() {
		return ((OnOffAttribute) getAttribute(0)).mOn;
	}

	public boolean getAnnounceParticipantsCountAttributeValue() {
		return ((OnOffAttribute) getAttribute(1)).mOn;
	}

	public boolean getShowAllParticipantsAttributeValue() {
		return ((OnOffAttribute) getAttribute(2)).mOn;
	}

	public boolean getAskJobCodeAttributeValue() {
		return ((OnOffAttribute) getAttribute(3)).mOn;
	}

	public int getStartWaitAttributeValue() {
		return ((TimeAttribute) getAttribute(4)).mMinutes;
	}

	public int getStopWaitAttributeValue() {
		return ((TimeAttribute) getAttribute(5)).mMinutes;
	}

	/////
	// Attributes
	/////

	public static abstract class AbsAttribute {
		private final int mId;

		protected AbsAttribute(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		protected abstract AbsAttribute duplicate();
	}

	public static class OnOffAttribute extends AbsAttribute {
		private final boolean mOn;

		public OnOffAttribute(int id, boolean on) {
			super(id);
			mOn = on;
		}

		public String getAttributeValue() {
			return mOn ? ON : OFF;
		}

		@Override
		protected AbsAttribute duplicate() {
			return new OnOffAttribute(getId(), mOn);
		}
	}

	public static class TimeAttribute extends AbsAttribute {
		private final int mMinutes;

		public TimeAttribute(int id, int minutes) {
			super(id);
			mMinutes = minutes;
		}

		/**
		 * The minutes as a decimal string, or zeroValue when there are none.
		 */
		public String getAttributeValue(String zeroValue) {
			return mMinutes <= 0 ? zeroValue : Integer.toString(mMinutes);
		}

		@Override
		protected AbsAttribute duplicate() {
			return new TimeAttribute(getId(), mMinutes);
		}
	}

	/////
	// Parcelable
	/////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each attribute is written as three ints: the id, a type tag (1 for time, 0 for on/off),
		// then the value, and createFromParcel reads them back in the same order. Example:
		// attribute 4 with 10 minutes writes 4, 1, 10.
		dest.writeInt(mAttributes.size());
		for (AbsAttribute attribute : mAttributes) {
			dest.writeInt(attribute.mId);
			if (attribute instanceof TimeAttribute) {
				dest.writeInt(1);
				dest.writeInt(((TimeAttribute) attribute).mMinutes);
			} else {
				dest.writeInt(0);
				// Every attribute that is not a TimeAttribute takes this on/off branch.
				dest.writeInt(((OnOffAttribute) attribute).mOn ? 1 : 0);
			}
		}
	}

	public static final Parcelable.Creator<ConferenceAttributes> CREATOR = new Parcelable.Creator<ConferenceAttributes>() {
		@Override
		public ConferenceAttributes createFromParcel(Parcel source) {
			ConferenceAttributes attributes = new ConferenceAttributes();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				int id = source.readInt();
				// Any tag other than 1 is read back as an on/off attribute.
				if (source.readInt() == 1) {
					attributes.addAttribute(new TimeAttribute(id, source.readInt()));
				} else {
					attributes.addAttribute(new OnOffAttribute(id, source.readInt() != 0));
				}
			}
			return attributes;
		}

		@Override
		public ConferenceAttributes[] newArray(int size) {
			return new ConferenceAttributes[size];
		}
	};
}
