/*
 * Updates the name and email of the account fixed at construction with a PUT to the support URL
 * plus "account", and returns the profile parsed from the reply.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC1SaveAccountProxy extends ServerApiFCC1BaseProxy {

    private final String mAccountId;

    public ServerApiFCC1SaveAccountProxy(final String supportModuleUrl, final String accountId) {
        super(supportModuleUrl + "account");
        mAccountId = accountId;
    }

    public OnlineCallProfileFCCType1 saveAccount(final String name, final String email) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", REQUEST_KEY);
        params.put("accountid", mAccountId);
        params.put("email", email);
        params.put("name", name);

        try {
            // The first argument is null and the fields travel as params. Any non-zero server code
            // is rethrown as ERROR_SERVER_ERROR without the original code or rand, while parse
            // errors pass through.
            return parseResponse(executeRequestAndConvertToJSONObject(preparePutRequest(null, params)));
        } catch (ServerApiException e) {
            throw new ServerApiException(ServerApiException.ERROR_SERVER_ERROR);
        }
    }

    private OnlineCallProfileFCCType1 parseResponse(final JSONObject response) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType1.createFromJsonObject(response);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }

}
