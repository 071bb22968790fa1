/*
 * Updates an account's first name, last name, email and, optionally, its PIN. It sends them in a
 * PUT to the account's path, authorized by the account id and access token. It returns the profile
 * parsed from the server's reply as OnlineCallProfileFCCType3.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2SaveAccountProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2SaveAccountProxy(final OTAConfiguration config, final String accountId, final String accessToken) {
        super(config, "subscriptions/" + accountId);
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public OnlineCallProfileFCCType3 save(final String firstName, final String lastName, final String email, final String pin) throws Exception {

        final HashMap<String,String> params = new HashMap<String,String>();
        // The names and email are put in every call, even when null or empty, so every save
        // request carries all three keys.
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", email);
        // When TextUtils.isEmpty reports the PIN as empty, subscriber_pin is left out of the
        // request, so the profile fields can be saved without sending a PIN.
        if (!TextUtils.isEmpty(pin)) {
            params.put("subscriber_pin", pin);
        }

        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        // Unlike the attributes save, this reply is parsed and returned, so the caller gets the
        // profile built from what the server sent back.
        final JSONObject response = executeRequestAndConvertToJSONObject(preparePutRequest(null, params));
        return parseResponse(response);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private OnlineCallProfileFCCType3 parseResponse(JSONObject jo) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType3.createFromJsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }
}
