package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;

import java.io.Serializable;

/**
 * A stored way into a conference. Intents, bundles and the profiles table carry it serialized. The
 * id is the database row id, -1 until the profile is stored.
 */
public abstract class CallProfile implements Serializable {

	private static final long serialVersionUID = 1862097421395610718L;

	private int mId = -1;
	private String mDescription = "";
	private String mDisplayName = "";
	private String mDisplayEmail = "";

	public CallProfile() {
	}

	protected CallProfile(CallProfile o) {
		mId = o.mId;
		mDescription = o.mDescription;
		mDisplayName = o.mDisplayName;
		mDisplayEmail = o.mDisplayEmail;
	}

	public abstract CallProfile duplicate();

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	public String getDisplayEmail() {
		return mDisplayEmail;
	}

	public void setDisplayEmail(String email) {
		mDisplayEmail = email;
	}

	public abstract String getActiveDialInPhoneNumber();

	public abstract String getActiveDisplayDialInPhoneNumber();

	public abstract String getActiveDisplayDialInPhoneNumberForInvitation();

	public abstract String getActiveDialinPstnUrl(Context context);

	public abstract String getActiveDialinPstnUrlForInvitation(Context context);

	/**
	 * The SIP address without the "sip:" scheme, e.g. "user@host".
	 */
	public abstract String getActiveDialinSipUrl(String host);
}
