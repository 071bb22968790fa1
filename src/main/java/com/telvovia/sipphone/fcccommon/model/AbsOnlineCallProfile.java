package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

/**
 * An account on a conference server, with its dial-in countries and the one selected for dialing.
 */
public abstract class AbsOnlineCallProfile extends CallProfile {

	private static final long serialVersionUID = -6409836425124183125L;

	protected String mOnlineId = "";
	protected String mName = "";
	protected String mEmail = "";

	private Countries mCountries = null;
	private String mActiveCountryId = null;
	/**
	 * 0 sends the name and email with calls, 1 doesn't.
	 */
	private int mCallingPrivacy = 0;
	/**
	 * When the account was created from this device, in ms; 0 otherwise.
	 */
	private long mSignupTime = 0;

	public AbsOnlineCallProfile() {
	}

	public AbsOnlineCallProfile(AbsOnlineCallProfile o) {
		super(o);
		mOnlineId = o.mOnlineId;
		mName = o.mName;
		mEmail = o.mEmail;
		mCountries = o.mCountries != null ? new Countries(o.mCountries) : null;
		mActiveCountryId = o.mActiveCountryId;
		mCallingPrivacy = o.mCallingPrivacy;
		mSignupTime = o.mSignupTime;
	}

	public String getOnlineId() {
		return mOnlineId;
	}

	public boolean hasOnlineId() {
		return !TextUtils.isEmpty(mOnlineId);
	}

	public String getName() {
		return mName != null ? mName : "";
	}

	public void setName(String name) {
		mName = name;
	}

	public String getEmail() {
		return mEmail != null ? mEmail : "";
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public int getCallingPrivacy() {
		return mCallingPrivacy;
	}

	public void setCallingPrivacy(int callingPrivacy) {
		mCallingPrivacy = callingPrivacy;
	}

	public long getSignupTime() {
		return mSignupTime;
	}

	public void setSignupTime(long signupTime) {
		mSignupTime = signupTime;
	}

	public boolean hasCountries() {
		return mCountries != null && mCountries.getCountryProfilesCount() > 0;
	}

	public Countries getCountries() {
		return mCountries;
	}

	/**
	 * The selected country stays selected only if the new list still holds it.
	 */
	protected void updateCountries(Countries countries) {
		mCountries = countries;
		if (mCountries == null || mCountries.getCountryProfileById(mActiveCountryId) == null) {
			mActiveCountryId = null;
		}
	}

	public void setActiveCountryId(String countryId) {
		mActiveCountryId = countryId;
	}

	/**
	 * The selected country, else the first US one, else the first one. Never null: without
	 * countries it is an empty profile.
	 */
	public CountryProfile getActiveCountryProfile() {
		CountryProfile profile = null;
		if (hasCountries()) {
			profile = mCountries.getCountryProfileById(mActiveCountryId);
			if (profile == null) {
				profile = mCountries.getFirstCountryProfileByCountryIsoCode(CountryProfile.US_ISO_CODE);
			}
			if (profile == null) {
				profile = mCountries.getCountryProfile(0);
			}
		}
		return profile != null ? profile : new CountryProfile();
	}

	/**
	 * Takes the server's id, name, email and countries; the local id, description, privacy, signup
	 * time and a still listed country choice stay.
	 */
	public void updateFromServer(AbsOnlineCallProfile serverCallProfile) {
		mOnlineId = serverCallProfile.mOnlineId;
		mName = serverCallProfile.mName;
		mEmail = serverCallProfile.mEmail;
		updateCountries(serverCallProfile.mCountries != null ? new Countries(serverCallProfile.mCountries) : null);
	}

	@Override
	public String getActiveDialInPhoneNumber() {
		return getActiveCountryProfile().getConferenceNumber();
	}

	@Override
	public String getActiveDisplayDialInPhoneNumber() {
		return getActiveCountryProfile().getDisplayConferenceNumberEx();
	}

	@Override
	public String getActiveDisplayDialInPhoneNumberForInvitation() {
		return getActiveCountryProfile().getDisplayConferenceNumberEx();
	}

	@Override
	public String getActiveDialinPstnUrl(Context context) {
		return getActiveDialinPstnUrl(context, getActiveCountryProfile());
	}

	@Override
	public String getActiveDialinPstnUrlForInvitation(Context context) {
		return getActiveDialinPstnUrlForInvitation(context, getActiveCountryProfile());
	}

	public abstract String getActiveDialinPstnUrl(Context context, CountryProfile profile);

	public abstract String getActiveDialinPstnUrlForInvitation(Context context, CountryProfile profile);
}
