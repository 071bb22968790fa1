/*
 * Fetches one page of call recordings for the account fixed at construction, optionally limited to
 * a time window, with a GET to the support URL plus "recording". The reply becomes a Recordings
 * object, and any non-zero server code is reported as ERROR_SERVER_ERROR.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.Recordings;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC1GetRecordingsProxy extends ServerApiFCC1BaseProxy {

    private final String mAccountId;

    public ServerApiFCC1GetRecordingsProxy(final String supportModuleUrl, final String accountId) {
        super(supportModuleUrl + "recording");
        mAccountId = accountId;
    }

    public Recordings getRecordings(final int offset, final int count, final long startTime, final long endTime) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", REQUEST_KEY);
        params.put("accountid", mAccountId);
        params.put("offset", String.valueOf(offset));
        params.put("pagesize", String.valueOf(count));
        // Times are milliseconds and go out as whole seconds, so 1500 becomes "1"; a zero or
        // negative value leaves that bound out of the request.
        if (startTime > 0) {
            params.put("fdate", Long.toString(startTime / 1000));
        }
        if (endTime > 0) {
            params.put("ldate", Long.toString(endTime / 1000));
        }

        try {
            return parseResponse(executeRequestAndConvertToJSONObject(prepareGetRequest(params)));
        } catch (ServerApiException e) {
            // Replaces the server's own code and rand; parse failures still pass through as
            // ParseResponseException.
            throw new ServerApiException(ServerApiException.ERROR_SERVER_ERROR);
        }

    }

    private Recordings parseResponse(final JSONObject response) throws ParseResponseException {
        try {
            return Recordings.createFromFCC1JsonObject(response);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }

}
