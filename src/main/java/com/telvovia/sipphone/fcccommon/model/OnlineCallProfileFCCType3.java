/*
 * An online call profile parsed from a response holding a "subscription" object, which stores an
 * access token, a meeting id and URL, an access code and a PIN, plus a country list from
 * Countries.createFromFCC2JsonObject. The token comes from the top level and every other field
 * from "subscription". A server refresh keeps the old token when the new one is empty but replaces
 * the other fields outright. The PSTN, invitation and SIP strings are all built around the access
 * code, and the PIN is added only when a code is present.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.JSONUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;

import org.json.JSONObject;

public class OnlineCallProfileFCCType3 extends AbsOnlineCallProfile {

	private static final long serialVersionUID = 5448794710288479696L;

	private String mAccessToken = "";
	private String mMeetingId = "";
	private String mMeetingUrl = "";
	private String mAccessCode = "";
	private String mPin = "";

	public OnlineCallProfileFCCType3() {
	}

	public OnlineCallProfileFCCType3(OnlineCallProfileFCCType3 callProfile) {
		super(callProfile);
		mAccessToken = callProfile.mAccessToken;
		mMeetingId = callProfile.mMeetingId;
		mMeetingUrl = callProfile.mMeetingUrl;
		mAccessCode = callProfile.mAccessCode;
		mPin = callProfile.mPin;
	}

	public static OnlineCallProfileFCCType3 createFromJsonObject(JSONObject jsonObject) throws Exception {
		int returnCode = jsonObject.getInt("retcode");
		if (returnCode != 0) {
			// Fails before "subscription" is read. A response without that object then makes
			// getJSONObject throw.
			throw new ServerApiException(returnCode, jsonObject);
		}

		OnlineCallProfileFCCType3 callProfile = new OnlineCallProfileFCCType3();

		JSONObject subscriptionJSONObject = jsonObject.getJSONObject("subscription");
		callProfile.mAccessToken = JSONUtils.getString(jsonObject, "access_token");
		callProfile.mOnlineId = JSONUtils.getString(subscriptionJSONObject, "id");
		callProfile.mMeetingId = JSONUtils.getString(subscriptionJSONObject, "meeting_id");
		callProfile.mMeetingUrl = JSONUtils.getString(subscriptionJSONObject, "meeting_url");
		callProfile.mAccessCode = JSONUtils.getString(subscriptionJSONObject, "access_code");
		callProfile.mEmail = JSONUtils.getString(subscriptionJSONObject, "email");
		callProfile.mPin = JSONUtils.getString(subscriptionJSONObject, "subscriber_pin");

		// isNull is also true for a missing key, so the name is built only if at least one part
		// has a value; otherwise mName is not set here. For example, first name "Alex" with a null
		// last name gives "Alex " and trims to "Alex".
		if (!subscriptionJSONObject.isNull("first_name") || !subscriptionJSONObject.isNull("last_name")) {
			String name = "";
			name += (!subscriptionJSONObject.isNull("first_name") ? subscriptionJSONObject.getString("first_name") : "");
			name += " ";
			name += (!subscriptionJSONObject.isNull("last_name") ? subscriptionJSONObject.getString("last_name") : "");
			callProfile.mName = name.trim();
		}

		// The country parser checks retcode again, which already passed above, and reads
		// "subscription" itself.
		callProfile.updateCountries(Countries.createFromFCC2JsonObject(jsonObject));
		return callProfile;
	}

	public void setPin(String pin) {
		mPin = pin;
	}

	@Override
	public CallProfile duplicate() {
		return new OnlineCallProfileFCCType3(this);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccessCode() {
		return mAccessCode;
	}

	/**
	 * Falls back to the meeting id when the access code is empty.
	 */
	public String getAccessCodeOrMeetingId() {
		return !TextUtils.isEmpty(mAccessCode) ? mAccessCode : mMeetingId;
	}

	public String getPin() {
		return mPin;
	}

	@Override
	public void updateFromServer(AbsOnlineCallProfile serverCallProfile) {
		super.updateFromServer(serverCallProfile);

		if (serverCallProfile instanceof OnlineCallProfileFCCType3) {
			OnlineCallProfileFCCType3 serverCallProfile3 = (OnlineCallProfileFCCType3) serverCallProfile;
			// An empty server token keeps the local one, but the other four fields are overwritten
			// even when the server values are empty.
			mAccessToken = !TextUtils.isEmpty(serverCallProfile3.mAccessToken) ? serverCallProfile3.mAccessToken : mAccessToken;
			mMeetingId = serverCallProfile3.mMeetingId;
			mMeetingUrl = serverCallProfile3.mMeetingUrl;
			mAccessCode = serverCallProfile3.mAccessCode;
			mPin = serverCallProfile3.mPin;
		}
	}

	/**
	 * With code "111" and PIN "22", the true flag gives "<digits>,,,111*22#" and the false flag
	 * gives "<digits>,,,111#". With no code the result is the digits alone and the PIN is ignored.
	 */
	public String getActiveDialinPstnUrl(Context context, CountryProfile profile, boolean includeDelimeter) {
		String phone = PhoneNumberUtils.extractDigits(profile.getConferenceNumberForDialer(context), true);
		if (!TextUtils.isEmpty(mAccessCode)) {
			phone += ",,," + mAccessCode;
			if (includeDelimeter && !TextUtils.isEmpty(mPin)) {
				phone += "*" + mPin;
			}
			phone += "#";
		}
		return phone;
	}

	@Override
	public String getActiveDialinPstnUrl(Context context, CountryProfile profile) {
		// Dialing includes the PIN, while the invitation form below leaves it out.
		return getActiveDialinPstnUrl(context, profile, true);
	}

	@Override
	public String getActiveDialinPstnUrlForInvitation(Context context, CountryProfile profile) {
		return getActiveDialinPstnUrl(context, profile, false);
	}

	@Override
	public String getActiveDialinSipUrl(String host) {
		// With code "111", PIN "22" and host h the result is "<digits>_111_22@h". The PIN is added
		// only after a code.
		String url = PhoneNumberUtils.extractDigits(getActiveDialInPhoneNumber(), false);
		if (!TextUtils.isEmpty(mAccessCode)) {
			url += "_" + mAccessCode;
			if (!TextUtils.isEmpty(mPin)) {
				url += "_" + mPin;
			}
		}
		url += "@" + host;
		return url;
	}
}
