/*
 * Fetches one page of an account's conferences that have recordings, optionally limited to a time
 * window. The account id is fixed into the path at construction. getRecordings builds the query
 * and adds the id and token through appendSecuredParamsWithAccessToken. It then sends a GET and
 * parses the reply with Recordings.createFromFCC2JsonObject.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.Recordings;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2GetRecordingsProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2GetRecordingsProxy(final OTAConfiguration config, final String accountId, final String accessToken) {
        super(config, "subscriptions/" + accountId + "/conferences");
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public Recordings getRecordings(final int offset, final int count, final long start, final long end) throws Exception {

        final HashMap<String,String> params = new HashMap<>();
        // Each bound is divided by 1000 with integer division, so any remainder is dropped:
        // 1,500,999 becomes "1500". A value of zero or below leaves that bound out of the query
        // entirely, so passing 0 for both asks for no time limit.
        if (start > 0) {
            final long seconds = start / 1000;
            params.put("start_time", Long.toString(seconds));
        }
        if (end > 0) {
            final long seconds = end / 1000;
            params.put("end_time", Long.toString(seconds));
        }
        // offset and count are sent as given, with no range checks, so paging is up to the caller:
        // offset 20 with count 10 asks for the third page of ten.
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(count));
        // These fixed filters request only conferences with recordings, sorted by start_date in
        // descending order.
        params.put("has_recordings", "true");
        params.put("order_by", "start_date");
        params.put("order", "DESC");
        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        final JSONObject response = executeRequestAndConvertToJSONObject(prepareGetRequest(params));

        return parseResponse(response);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private Recordings parseResponse(final JSONObject jo) throws ParseResponseException {
        try {
            return Recordings.createFromFCC2JsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }
}
