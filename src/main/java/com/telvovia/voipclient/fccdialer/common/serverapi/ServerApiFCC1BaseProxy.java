/*
 * Base for the first-generation server proxies: it runs a request through the inherited
 * executeRequest, parses the body as JSON and accepts it only when "retcode" is 0. Subclasses send
 * the shared REQUEST_KEY as the "key" parameter.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.voipclient.common.http.AbsHttpRequest;
import com.telvovia.voipclient.common.io.AbsServerApiProxy;
import com.telvovia.voipclient.common.utils.Log;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ServerApiFCC1BaseProxy extends AbsServerApiProxy {

    protected static final String REQUEST_KEY = "REQUEST_KEY_PLACEHOLDER";

    private static final Log.Logger LOGGER = new Log.Logger(ServerApiFCC1BaseProxy.class);

    public ServerApiFCC1BaseProxy(final String supportModuleUrl) {
        super(supportModuleUrl);
    }

    protected JSONObject executeRequestAndConvertToJSONObject(final AbsHttpRequest request) throws Exception {
        final String response = executeRequest(request);
        // Transport errors from executeRequest propagate unwrapped. A body that is not JSON or
        // lacks an int "retcode" becomes ParseResponseException. The ServerApiException for a
        // non-zero code is caught first and rethrown, so the generic catch does not wrap it.
        try {
            JSONObject result;
            result = new JSONObject(response);
            final int retCode = result.getInt("retcode");
            if (retCode != 0) {
                LOGGER.e("Failed to execute request [Server error code: " + retCode + "]");
                throw new ServerApiException(retCode, result);
            }
            return result;
        } catch (final ServerApiException e) {
            throw e;
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }

}
