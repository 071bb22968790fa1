/*
 * Fetches an account's call profile from the server using an email and a password. The constructor
 * fixes the request path and stores both credentials. getAccount puts them into a parameter map,
 * builds a GET request from it with the base proxy's helpers, and turns the JSON reply into an
 * OnlineCallProfileFCCType3.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2GetAccountByEmailAndPwdProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mEmail;
    private final String mPassword;

    public ServerApiFCC2GetAccountByEmailAndPwdProxy(final OTAConfiguration config, final String email, final String pwd) {
        // This is the same path the dial-in number, access code and PIN lookup uses; only the
        // parameter names sent with it differ.
        super(config, "subscriptions/get_access_token");
        mEmail = email;
        mPassword = pwd;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public OnlineCallProfileFCCType3 getAccount() throws Exception {
        final HashMap<String,String> params = new HashMap<>();
        params.put("email", mEmail);
        params.put("password", mPassword);

        // Exceptions thrown while building or running the request are not caught here, so they
        // reach the caller of getAccount unchanged; only parsing failures are wrapped below.
        final JSONObject response = executeRequestAndConvertToJSONObject(prepareGetRequest(params));
        return parseResponse(response);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private OnlineCallProfileFCCType3 parseResponse(JSONObject jo) throws ParseResponseException {
        // Runtime exceptions from createFromJsonObject are caught too, so the caller never sees
        // them directly.
        try {
            return OnlineCallProfileFCCType3.createFromJsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }
}
