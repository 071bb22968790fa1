/*
 * Keeps an ordered list of dial-in country profiles built from one of two server JSON shapes. The
 * FCC1 factory turns a "dial-in-numbers" object into one US profile. The FCC2 factory first checks
 * "retcode", then makes a profile from each usable entry of "subscription.toll_numbers". Lookups
 * scan the list in insertion order and return the first match or null. The copy constructor copies
 * each profile, while getCountryProfiles hands out the live list.
 */
package com.telvovia.sipphone.fcccommon.model;

import com.telvovia.voipclient.common.utils.JSONUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.common.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Countries implements Serializable {

	private static final long serialVersionUID = -4868105730915061936L;

	/**
	 * Filled only by the factories, through the private addCountryProfile, and by the copy
	 * constructor, so its order follows the JSON array order.
	 */
	private List<CountryProfile> mCountryProfiles = new ArrayList<CountryProfile>();

	public Countries() {
	}

	/**
	 * Each profile is rebuilt with the CountryProfile copy constructor, so setters called on the
	 * copy's profiles don't change the objects held by o.
	 */
	public Countries(Countries o) {
		for (CountryProfile profile : o.mCountryProfiles) {
			mCountryProfiles.add(new CountryProfile(profile));
		}
	}

	public static Countries createFromFCC1JsonObject(JSONObject jsonObject) throws Exception {
		Countries countries = new Countries();

		// getJSONObject throws when the key is missing or is not an object, so a response without
		// either object fails the whole parse.
		JSONObject dialInNumbersJsonObject = jsonObject.getJSONObject("dial-in-numbers");
		// Not used, but the response must contain it
		jsonObject.getJSONObject("playback-numbers");

		CountryProfile profile = new CountryProfile();
		profile.setCountryId("US");
		profile.setCountry("United States");
		// An empty dial-in object leaves the conference number null, but the profile is still
		// added, so a successful FCC1 parse yields exactly one profile.
		if (dialInNumbersJsonObject.length() > 0) {
			profile.setConferenceNumber(PhoneNumberUtils.extractDigits(JSONUtils.getString(dialInNumbersJsonObject, "number"), true));
		}
		countries.addCountryProfile(profile);

		return countries;
	}

	public static Countries createFromFCC2JsonObject(JSONObject jsonObject) throws Exception {
		// A missing "retcode" makes getInt throw, and a non-zero code raises a plain Exception
		// with the code in its message before anything else is read.
		int returnCode = jsonObject.getInt("retcode");
		if (returnCode != 0) {
			throw new Exception("Server error code: " + returnCode);
		}

		JSONObject subscriptionJsonObject = jsonObject.getJSONObject("subscription");

		Countries countries = new Countries();

		// A missing or JSON-null "toll_numbers" gives an empty Countries instead of an error.
		if (subscriptionJsonObject.has("toll_numbers") && !subscriptionJsonObject.isNull("toll_numbers")) {
			JSONArray tollJsonNumbers = subscriptionJsonObject.getJSONArray("toll_numbers");
			JSONObject jsonTollNumber;
			for (int i = 0; i < tollJsonNumbers.length(); i++) {
				if (!tollJsonNumbers.isNull(i)) {
					jsonTollNumber = tollJsonNumbers.getJSONObject(i);

					CountryProfile profile = new CountryProfile();
					profile.setCountryId(JSONUtils.getString(jsonTollNumber, "country_code"));
					profile.setCountry(JSONUtils.getString(jsonTollNumber, "country_name"));
					profile.setDisplayConferenceNumber(JSONUtils.getString(jsonTollNumber, "international_format"));
					profile.setConferenceNumber(PhoneNumberUtils.extractDigits(JSONUtils.getString(jsonTollNumber, "dial_in_number"), true));

					// notNull keeps trim from seeing null, so entries whose extracted dial-in
					// number is null, empty or only spaces are dropped.
					if (!TextUtils.isEmpty(TextUtils.notNull(profile.getConferenceNumber()).trim())) {
						countries.addCountryProfile(profile);
					}
				}
			}
		}
		return countries;
	}

	public int getCountryProfilesCount() {
		return mCountryProfiles.size();
	}

	public CountryProfile getCountryProfile(int index) {
		return mCountryProfiles.get(index);
	}

	public List<CountryProfile> getCountryProfiles() {
		// This is the internal list itself, so a caller that changes it changes this object.
		return mCountryProfiles;
	}

	/**
	 * Compares against the ISO part of each id (the text after ":") ignoring case, and returns the
	 * first hit in list order.
	 */
	public CountryProfile getFirstCountryProfileByCountryIsoCode(String iso) {
		CountryProfile profile;
		for (int i = 0; i < mCountryProfiles.size(); i++) {
			profile = mCountryProfiles.get(i);
			if (TextUtils.equalsIgnoreCase(iso, profile.getCountryIsoCode())) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Compares the full id, prefix included, unlike the ISO lookup above.
	 */
	public CountryProfile getCountryProfileById(String id) {
		CountryProfile profile;
		for (int i = 0; i < mCountryProfiles.size(); i++) {
			profile = mCountryProfiles.get(i);
			if (TextUtils.equals(profile.getCountryId(), id)) {
				return profile;
			}
		}
		return null;
	}

	private void addCountryProfile(CountryProfile profile) {
		mCountryProfiles.add(profile);
	}
}
