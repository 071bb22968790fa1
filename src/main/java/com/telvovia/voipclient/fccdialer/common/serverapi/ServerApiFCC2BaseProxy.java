/*
 * Base for second-generation proxies: it builds the endpoint from the OTA configuration's API URL
 * and a path, and checks each JSON reply's "retcode" as the first-generation base does. Its append
 * methods add signed parameters to a request map and differ in what they sign. Each one sorts
 * every input but the last, concatenates them, appends the last value and takes a hex MD5 digest.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.voipclient.common.http.AbsHttpRequest;
import com.telvovia.voipclient.common.io.AbsServerApiProxy;
import com.telvovia.voipclient.common.utils.Encryption;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ServerApiFCC2BaseProxy extends AbsServerApiProxy {

    private static final Log.Logger LOGGER = new Log.Logger(ServerApiFCC2BaseProxy.class);

    public ServerApiFCC2BaseProxy(final OTAConfiguration otaConfiguration, final String path) {
        super(getApiUrl(otaConfiguration, path));
    }

    /**
     * Joins the two parts with exactly one '/': "a"+"b", "a/"+"b", "a"+"/b" and "a/"+"/b" all give
     * "a/b". When either part is empty, the API URL is returned unchanged.
     */
    public static String getApiUrl(final OTAConfiguration otaConfiguration, String path) {
        String url = otaConfiguration.getApiUrl();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
            if (!url.endsWith("/") && !path.startsWith("/")) {
                url += "/" + path;
            } else if (url.endsWith("/") && path.startsWith("/")) {
                url += path.substring(1);
            } else {
                url += path;
            }
        }
        return url;
    }

    protected JSONObject executeRequestAndConvertToJSONObject(final AbsHttpRequest request) throws Exception {
        // Request failures propagate unwrapped. Bad JSON or a missing int "retcode" becomes
        // ParseResponseException. A non-zero code raises ServerApiException carrying the reply, so
        // its "rand" is available to the caller.
        final String response = executeRequest(request);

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

    protected void appendSecuredParamsWithAccessToken(final String clientAccountId,
                                                      final String accessToken,
                                                      final HashMap<String, String> params) throws Exception {

        final String clientId = BuildConfiguration.Instance.getConfiguration().getApiClientId();
        final String clientKey = BuildConfiguration.Instance.getConfiguration().getApiSecretKey();
        // 0x3FFFFFFF times a value in [0, 1) plus 0x1FFFFFFF gives an int from 536870911 up to
        // 1610612733. It is always positive and within int range, and is sent as a decimal string.
        final String rand = String.valueOf((int) ((0x3FFFFFFF * Math.random()) + 0x1FFFFFFF));

        // clientAccountId, accessToken, clientId and rand are sorted as strings and the secret key
        // is appended; the account id is signed but not itself added to params.
        final String sig = generateSignature(clientAccountId, accessToken, clientId, rand, clientKey);
        params.put("access_token", accessToken);
        params.put("client_app_id", clientId);
        params.put("rand", rand);
        params.put("sig", sig);
    }

    protected void appendSecuredParamsWithRandomKey(final String rand,
                                                    final HashMap<String, String> params) throws Exception {

        final String clientId = BuildConfiguration.Instance.getConfiguration().getApiClientId();
        final String clientKey = BuildConfiguration.Instance.getConfiguration().getApiSecretKey();

        // Uses the server-supplied rand instead of a fresh one and signs clientId and rand with
        // the secret key; no access token is sent.
        final String sig = generateSignature(clientId, rand, clientKey);
        params.put("client_app_id", clientId);
        params.put("rand", rand);
        params.put("sig", sig);
    }

    protected void appendSecuredParamsWithWallPassword(final String clientAccountId,
                                                       final String wallPassword,
                                                       final HashMap<String, String> params) throws Exception {

        final String clientId = BuildConfiguration.Instance.getConfiguration().getApiClientId();
        final String rand = String.valueOf((int) ((0x3FFFFFFF * Math.random()) + 0x1FFFFFFF));

        // The wall password takes the secret key's place as the appended value. The result goes in
        // "restriction_sig", and neither the password nor the account id is sent.
        final String restrictionSig = generateSignature(clientAccountId, clientId, rand, wallPassword);
        params.put("client_app_id", clientId);
        params.put("rand", rand);
        params.put("restriction_sig", restrictionSig);
    }

    // All but the last parameter are sorted and concatenated; the last one (the key) is appended unsorted
    private String generateSignature(final String... params) throws Exception {
        final ArrayList<String> strings = new ArrayList<String>();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int t = 0; t < params.length - 1; t++) {
            strings.add(params[t]);
        }
        // Natural String order compares characters, so numeric strings are not ordered by value:
        // "123" sorts before "45".
        Collections.sort(strings);
        for (String string : strings) {
            stringBuilder.append(string);
        }
        if (params.length > 0) {
            stringBuilder.append(params[params.length - 1]);
        }
        final String textToEncode = stringBuilder.toString();
        return Encryption.getMD5(textToEncode, Encryption.STRING_CONVERT_METHOD_HEX);
    }

}
