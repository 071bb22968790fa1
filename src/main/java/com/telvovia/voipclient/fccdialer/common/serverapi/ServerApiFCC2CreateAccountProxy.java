/*
 * Creates a second-generation account from an email with a POST to the subscriptions endpoint,
 * sending the device OS and language, and returns the profile parsed as OnlineCallProfileFCCType3.
 * The first attempt is unsigned. Only a signature error that carries a rand leads to a signed
 * retry.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import android.os.Build;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ServerApiFCC2CreateAccountProxy extends ServerApiFCC2AccountProxy {

    public ServerApiFCC2CreateAccountProxy(final OTAConfiguration otaConfiguration) {
        super(otaConfiguration);
    }

    public OnlineCallProfileFCCType3 createAccount(final String email) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // For example, SDK level 30 on model X gives "Android [30], X".
        final String os = "Android [" + Build.VERSION.SDK_INT + "], " + Build.MODEL;
        String lang;
        try {
            // Gives a three-letter ISO 639-2 code such as "eng"; if the locale has none, the call
            // throws and "Unknown" is sent.
            lang = Locale.getDefault().getISO3Language();
        } catch (Exception ignored) {
            lang = "Unknown";
        }
        params.put("email", email);
        params.put("os", os);
        params.put("browser_language", lang);

        try {
            return parseResponse(executeRequestAndConvertToJSONObject(preparePostRequest(null, params)));
        } catch (final ServerApiException e) {
            if (e.getError() == ServerApiException.ERROR_INVALID_SIGNATURE) {
                // Retry once, signed with the 'rand' returned by the server
                final String rand = e.getRand();
                if (!TextUtils.isEmpty(rand)) {
                    appendSecuredParamsWithRandomKey(rand, params);
                    // The params still hold the first attempt's fields plus the signature; a
                    // failure here is thrown with no further retry.
                    return parseResponse(executeRequestAndConvertToJSONObject(preparePostRequest(null, params)));
                }
            }
            // Other error codes, and a signature error without a rand, reach the caller unchanged.
            throw e;
        }
    }

    private OnlineCallProfileFCCType3 parseResponse(final JSONObject response) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType3.createFromJsonObject(response);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }

}
