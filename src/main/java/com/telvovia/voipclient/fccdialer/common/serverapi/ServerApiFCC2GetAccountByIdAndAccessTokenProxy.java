/*
 * Reads an existing account by its id, using an access token, either as a full call profile or as
 * its conference attributes. The id goes into the request path at construction. Each request also
 * passes the id and token to appendSecuredParamsWithAccessToken. getAccount and
 * getAccountPreferences send the same GET to the same path and differ only in how they parse the
 * JSON reply: into OnlineCallProfileFCCType3 or into ConferenceAttributes.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2GetAccountByIdAndAccessTokenProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mId;
    private final String mAccessToken;

    public ServerApiFCC2GetAccountByIdAndAccessTokenProxy(final OTAConfiguration config, final String id, final String accessToken) {
        // The id is concatenated without a check, so a null id gives the path
        // "subscriptions/null", because Java string concatenation renders null as that text.
        super(config, "subscriptions/" + id);
        mId = id;
        mAccessToken = accessToken;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public OnlineCallProfileFCCType3 getAccount() throws Exception {
        final HashMap<String,String> params = new HashMap<String,String>();
        // A fresh map is built on each call, so no parameters carry over from an earlier request.
        appendSecuredParamsWithAccessToken(mId, mAccessToken, params);

        final JSONObject response = executeRequestAndConvertToJSONObject(prepareGetRequest(params));
        return parseAccountResponse(response);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private OnlineCallProfileFCCType3 parseAccountResponse(JSONObject jo) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType3.createFromJsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }

    /**
     * Sends exactly the request getAccount sends. Only the parsing differs: the reply must be in a
     * form ConferenceAttributes.createFromJsonObject accepts, and any failure there becomes a
     * ParseResponseException.
     */
    public ConferenceAttributes getAccountPreferences() throws Exception {
        final HashMap<String,String> params = new HashMap<String,String>();
        appendSecuredParamsWithAccessToken(mId, mAccessToken, params);

        final JSONObject response = executeRequestAndConvertToJSONObject(prepareGetRequest(params));
        return parseAccountPreferencesResponse(response);
    }

    private ConferenceAttributes parseAccountPreferencesResponse(JSONObject jo) throws ParseResponseException {
        try {
            return ConferenceAttributes.createFromJsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }

}
