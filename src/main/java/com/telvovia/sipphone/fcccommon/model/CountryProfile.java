/*
 * Describes one dial-in country: an id that may hold a prefix before ":" with the ISO code after
 * it, a country name, and a conference number in raw and display form. The ISO code, localized
 * name, flag URL, dialer number and display number are all worked out from these fields on each
 * call. A static comparator sorts profiles by localized name plus id and puts US entries first.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CountryCode;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApi;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class CountryProfile implements Serializable {

	private static final long serialVersionUID = 3063993241816472275L;

	public static final int FLAG_TYPE_ROUND = 0;
	public static final int FLAG_TYPE_WAVE = 1;

	/**
	 * Splits mCountryId into an optional prefix and the ISO code that follows it.
	 */
	public static final String ISO_DELIMITER = ":";

	public static final String US_ISO_CODE = "US";
	public static final String US_COUNTRY_NAME = "United States";

	private String mCountryId = null;
	private String mCountry = null;
	private String mConferenceNumber = null;
	private String mDisplayConferenceNumber = null;

	@Deprecated
	private String mPlaybackNumber = null;
	@Deprecated
	private String mDisplayPlaybackNumber = null;

	public CountryProfile() {
	}

	/**
	 * Copies the four main fields, all immutable strings.
	 */
	public CountryProfile(CountryProfile o) {
		mCountryId = o.mCountryId;
		mCountry = o.mCountry;
		mConferenceNumber = o.mConferenceNumber;
		mDisplayConferenceNumber = o.mDisplayConferenceNumber;
	}

	/**
	 * The ISO code is uppercased with the default locale before the URL is built. Any type other
	 * than the two constants goes to Assert.ASSERT and leaves url null.
	 */
	public String getCountryFlagUrl(int type) {
		String url = null;
		switch (type) {
		case FLAG_TYPE_ROUND:
			url = ServerApi.getRoundFlagUrl(getCountryIsoCode().toUpperCase(Locale.getDefault()));
			break;
		case FLAG_TYPE_WAVE:
			url = ServerApi.getWaveFlagUrl(getCountryIsoCode().toUpperCase(Locale.getDefault()));
			break;
		default:
			Assert.ASSERT();
			break;
		}
		return url;
	}

	public String getCountryId() {
		return mCountryId;
	}

	/**
	 * Only the first ":" counts. For example "abc:DE" gives "DE", "a:b:c" gives "b:c", "FR" gives
	 * "FR", "abc:" gives "", and a null or empty id gives "".
	 */
	public String getCountryIsoCode() {
		if (!TextUtils.isEmpty(mCountryId)) {
			int i = mCountryId.indexOf(ISO_DELIMITER);
			if (i != -1) {
				i += ISO_DELIMITER.length();
				return mCountryId.substring(i);
			}
			return mCountryId;
		}
		return "";
	}

	public String getCountry() {
		return mCountry;
	}

	/**
	 * Tries the resource name for the ISO code first, then the server's name, then "". The result
	 * is never null, which the comparator relies on when it calls trim.
	 */
	public String getCountryInCurrentLocale(Context context) {
		String internalName = CountryCode.getCountryNameFromResource(context, getCountryIsoCode());
		if (TextUtils.isEmpty(internalName)) {
			if (!TextUtils.isEmpty(mCountry)) {
				internalName = mCountry;
			} else {
				internalName = "";
			}
		}
		return internalName;
	}

	public String getConferenceNumber() {
		return mConferenceNumber;
	}

	public String getDisplayConferenceNumber() {
		return mDisplayConferenceNumber;
	}

	/**
	 * Prefers the server's display form and falls back to formatting the raw number.
	 */
	public String getDisplayConferenceNumberEx() {
		return TextUtils.isEmpty(mDisplayConferenceNumber) ? PhoneNumberUtils.format(mConferenceNumber, false) : mDisplayConferenceNumber;
	}

	public void setCountryId(String countryId) {
		mCountryId = countryId;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setConferenceNumber(String conferenceNumber) {
		mConferenceNumber = conferenceNumber;
	}

	public void setDisplayConferenceNumber(String number) {
		mDisplayConferenceNumber = number;
	}

	/**
	 * The raw number is formatted for dialing using the ISO code taken from the id.
	 */
	public String getConferenceNumberForDialer(Context context) {
		return PhoneNumberUtils.formatForDialer(mConferenceNumber, getCountryIsoCode());
	}

	public static Comparator<CountryProfile> createDefaultComarator(Context context) {
		// The application context is captured instead of the passed one, so the comparator doesn't
		// keep a shorter-lived context alive.
		final Context appContext = context.getApplicationContext();
		return new Comparator<CountryProfile>() {

			@Override
			public int compare(CountryProfile object1, CountryProfile object2) {

				String countryIso = object1.getCountryIsoCode();
				String country = object1.getCountryInCurrentLocale(appContext);
				// Adding the id separates countries that share a name. The key is compared with
				// String.compareTo, which is case-sensitive and goes by character code, not by
				// locale collation.
				String sortKey1 = country.trim() + object1.getCountryId();
				if (US_ISO_CODE.equalsIgnoreCase(countryIso)) {
					// "!" sorts before letters and digits, so "!United StatesUS" comes before
					// "CanadaCA".
					sortKey1 = "!" + sortKey1; // set first for US
				}
				countryIso = object2.getCountryIsoCode();
				country = object2.getCountryInCurrentLocale(appContext);
				String sortKey2 = country.trim() + object2.getCountryId();
				if (US_ISO_CODE.equalsIgnoreCase(countryIso)) {
					sortKey2 = "!" + sortKey2; // set first for US
				}
				return sortKey1.compareTo(sortKey2);
			}
		};
	}
}
