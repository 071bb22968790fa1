/*
 * An online call profile parsed from a server response that holds an account id, name, email,
 * access code and PIN, plus a one-entry US country list from Countries.createFromFCC1JsonObject.
 * updateFromServer lets the base class merge its shared state first, then replaces the code and
 * PIN when the server object is of this same type. The dial strings take the conference number
 * from a chosen CountryProfile. The SIP address uses the active number from the base class.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.JSONUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;

import org.json.JSONObject;

public class OnlineCallProfileFCCType1 extends AbsOnlineCallProfile {

	private static final long serialVersionUID = -3802690742842072864L;

	private String mAccessCode = "";
	private String mPin = "";

	public OnlineCallProfileFCCType1() {
	}

	public OnlineCallProfileFCCType1(OnlineCallProfileFCCType1 callProfile) {
		super(callProfile);
		mAccessCode = callProfile.mAccessCode;
		mPin = callProfile.mPin;
	}

	@Override
	public CallProfile duplicate() {
		return new OnlineCallProfileFCCType1(this);
	}

	public static OnlineCallProfileFCCType1 createFromJsonObject(JSONObject jsonObject) throws Exception {
		// A non-zero retcode raises ServerApiException with the whole response before any field is
		// read.
		int returnCode = jsonObject.getInt("retcode");
		if (returnCode != 0) {
			throw new ServerApiException(returnCode, jsonObject);
		}

		OnlineCallProfileFCCType1 callProfile = new OnlineCallProfileFCCType1();
		callProfile.mOnlineId = JSONUtils.getString(jsonObject, "accountid");
		callProfile.mName = JSONUtils.getString(jsonObject, "name");
		callProfile.mEmail = JSONUtils.getString(jsonObject, "email");
		callProfile.mAccessCode = JSONUtils.getString(jsonObject, "accesscode");
		callProfile.mPin = JSONUtils.getString(jsonObject, "pin");

		// The country parse throws if "dial-in-numbers" or "playback-numbers" is missing, and that
		// fails the whole profile.
		callProfile.updateCountries(Countries.createFromFCC1JsonObject(jsonObject));

		return callProfile;
	}

	public String getAccessCode() {
		return mAccessCode;
	}

	public void setAccessCode(String accessCode) {
		mAccessCode = accessCode;
	}

	public String getPin() {
		return mPin;
	}

	public void setPin(String pin) {
		mPin = pin;
	}

	@Override
	public void updateFromServer(AbsOnlineCallProfile serverCallProfile) {
		super.updateFromServer(serverCallProfile);

		// A server profile of another subclass updates only the base fields, and the current code
		// and PIN are kept.
		if (serverCallProfile instanceof OnlineCallProfileFCCType1) {
			OnlineCallProfileFCCType1 serverCallProfile1 = (OnlineCallProfileFCCType1) serverCallProfile;
			mAccessCode = serverCallProfile1.mAccessCode;
			mPin = serverCallProfile1.mPin;
		}
	}

	@Override
	public String getActiveDialinPstnUrl(Context context, CountryProfile profile) {
		// The result is the digits, three comma pauses, the code, then "*1". Code "4321" gives
		// "<digits>,,,4321*1", and with no code the result is the number alone.
		String phone = PhoneNumberUtils.extractDigits(profile.getConferenceNumberForDialer(context), true);
		if (!TextUtils.isEmpty(mAccessCode)) {
			phone += ",,," + mAccessCode + "*" + "1";
		}
		return phone;
	}

	@Override
	public String getActiveDialinPstnUrlForInvitation(Context context, CountryProfile profile) {
		// The invitation form ends the code with "#" instead: code "4321" gives
		// "<digits>,,,4321#".
		String phone = PhoneNumberUtils.extractDigits(profile.getConferenceNumberForDialer(context), true);
		if (!TextUtils.isEmpty(mAccessCode)) {
			phone += ",,," + mAccessCode + "#";
		}
		return phone;
	}

	@Override
	public String getActiveDialinSipUrl(String host) {
		// With code "4321" and host h the result is "<digits>_4321_Host@h", and with no code it is
		// "<digits>@h".
		String url = PhoneNumberUtils.extractDigits(getActiveDialInPhoneNumber(), false);
		if (!TextUtils.isEmpty(mAccessCode)) {
			url += "_" + mAccessCode + "_" + "Host";
		}
		url += "@" + host;
		return url;
	}
}
