package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryCode {

    /**
     * The device's country as an upper-case ISO 3166 alpha-2 code: the network's, else the SIM's,
     * else the default locale's. Empty when none is known.
     */
    public static String getCurrent(final Context context) {
        String iso = null;
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return (iso != null) ? iso.toUpperCase(Locale.US) : "";
    }

    /**
     * The localized name of the country with the given ISO code, or null when the code is unknown.
     */
    public static String getCountryNameFromResource(final Context context, final String iso2) {
        final CountryCallingCodes.CountryCallingCode code = CountryCallingCodes.findCountryCallingCodeByIso2(iso2);
        return (code != null) ? context.getString(code.getCountryNameResId()) : null;
    }
}
