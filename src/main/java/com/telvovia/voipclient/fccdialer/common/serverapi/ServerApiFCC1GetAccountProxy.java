/*
 * Looks up a first-generation account profile either by id or by phone number, access number and
 * PIN, using GET requests to the support URL with "account" appended. Replies pass the base JSON
 * check and then become OnlineCallProfileFCCType1. Any non-zero server code is reported as
 * ERROR_OBJECT_NOT_FOUND.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC1GetAccountProxy extends ServerApiFCC1BaseProxy {

    public ServerApiFCC1GetAccountProxy(final String supportModuleUrl) {
        // The path is appended with no separator, so supportModuleUrl needs a trailing '/' for
        // "account" to form its own path segment.
        super(supportModuleUrl + "account");
    }

    public OnlineCallProfileFCCType1 getAccountById(final String id) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", REQUEST_KEY);
        params.put("accountid", id);
        try {
            return parseResponse(executeRequestAndConvertToJSONObject(prepareGetRequest(params)));
        } catch (ServerApiException e) {
            // The server's own code and rand are dropped here; parse and transport errors are not
            // caught and pass through unchanged.
            throw new ServerApiException(ServerApiException.ERROR_OBJECT_NOT_FOUND);
        }
    }

    public OnlineCallProfileFCCType1 getAccountByPhoneAccessPin(final String did, final String accessNumber, final String pin) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", REQUEST_KEY);
        // Only the digits of did are sent; the access number and PIN go as given.
        params.put("did", PhoneNumberUtils.extractDigits(did, true));
        params.put("accesscode", accessNumber);
        params.put("pin", pin);
        try {
            return parseResponse(executeRequestAndConvertToJSONObject(prepareGetRequest(params)));
        } catch (ServerApiException e) {
            throw new ServerApiException(ServerApiException.ERROR_OBJECT_NOT_FOUND);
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
