/*
 * A call profile kept on the device, holding a dial-in number and a guest access code as plain
 * strings instead of server data. Its active number is always the stored number, and the PSTN,
 * invitation and SIP address strings are all built from that number plus the code. duplicate goes
 * through the copy constructor, so the copy carries both the base fields and the two local fields.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.PhoneNumberUtils;

public class LocalCallProfile extends CallProfile {

	private static final long serialVersionUID = -7287139594325343744L;

	/**
	 * Both fields start as "" so their getters return null only if null is set.
	 */
	private String mDialInPhoneNumber = "";
	private String mGuestAccessCode = "";

	public LocalCallProfile() {
	}

	public LocalCallProfile(LocalCallProfile callProfile) {
		super(callProfile);
		mDialInPhoneNumber = callProfile.mDialInPhoneNumber;
		mGuestAccessCode = callProfile.mGuestAccessCode;
	}

	/**
	 * Returns a LocalCallProfile, so both local fields survive the copy.
	 */
	@Override
	public CallProfile duplicate() {
		return new LocalCallProfile(this);
	}

	public String getDialInPhoneNumber() {
		return mDialInPhoneNumber;
	}

	public void setDialInPhoneNumber(String dialInPhoneNumber) {
		mDialInPhoneNumber = dialInPhoneNumber;
	}

	public String getGuestAccessCode() {
		return mGuestAccessCode;
	}

	public void setGuestAccessCode(String guestAccessCode) {
		mGuestAccessCode = guestAccessCode;
	}

	@Override
	public String getActiveDialInPhoneNumber() {
		return mDialInPhoneNumber;
	}

	@Override
	public String getDisplayName() {
		return super.getDisplayName();
	}

	@Override
	public void setDisplayName(String name) {
		super.setDisplayName(name);
	}

	@Override
	public String getDisplayEmail() {
		return super.getDisplayEmail();
	}

	@Override
	public void setDisplayEmail(String email) {
		super.setDisplayEmail(email);
	}

	@Override
	public String getActiveDisplayDialInPhoneNumber() {
		// Both display variants give the same formatted stored number.
		return PhoneNumberUtils.format(mDialInPhoneNumber, false);
	}

	@Override
	public String getActiveDisplayDialInPhoneNumberForInvitation() {
		return PhoneNumberUtils.format(mDialInPhoneNumber, false);
	}

	/**
	 * Two commas are dial pauses before the code. Example: code "12345678" gives
	 * "<digits>,,12345678#1". A 9-character code gives "<digits>,,123456789#". With a null or empty
	 * code the result is the number alone.
	 */
	@Override
	public String getActiveDialinPstnUrl(Context context) {
		String phone = PhoneNumberUtils.extractDigits(mDialInPhoneNumber, true);
		if (!TextUtils.isEmpty(mGuestAccessCode)) {
			phone += ",," + mGuestAccessCode + "#";
			// Codes other than 9 characters long get a trailing "1"
			if (mGuestAccessCode.length() != 9) {
				phone += "1";
			}
		}
		return phone;
	}

	@Override
	public String getActiveDialinPstnUrlForInvitation(Context context) {
		// An invitation uses the same string as dialing, including the pauses, the "#" and any
		// trailing "1".
		return getActiveDialinPstnUrl(context);
	}

	@Override
	public String getActiveDialinSipUrl(String host) {
		String sipUrl = "";
		// The SIP user part is the number's digits joined to the code by "_". With code "555" and
		// host h the result is "<digits>_555@h", and with no code it is "<digits>@h".
		String phone = PhoneNumberUtils.extractDigits(getActiveDialInPhoneNumber(), false);
		sipUrl += phone + (!TextUtils.isEmpty(mGuestAccessCode) ? "_" + mGuestAccessCode : "");
		sipUrl += "@" + host;
		return sipUrl;
	}
}
