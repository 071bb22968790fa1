/*
 * I/O exception for a server reply whose retcode is non-zero. It carries that code and, when the
 * reply had one, the "rand" string that a caller can use to sign a retry.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.voipclient.common.utils.JSONUtils;

import java.io.IOException;

import org.json.JSONObject;

public class ServerApiException extends IOException {

    public static final int ERROR_OBJECT_NOT_FOUND = 1;
    public static final int ERROR_SERVER_ERROR = 2;

    private static final long serialVersionUID = -7938277363869337344L;

    /**
     * Named codes that the proxies compare against or substitute; any other value from the server
     * is kept as received.
     */
    public static final int ERROR_INVALID_KEY = 3;
    public static final int ERROR_KEY_IS_EXPIRED = 4;
    public static final int ERROR_DUPLICATE_RECORD = 5;
    public static final int ERROR_INVALID_PARAMS = 6;
    public static final int ERROR_INVALID_PROMOCODE = 7;
    public static final int ERROR_INVALID_CLIENT_ID = 8;
    public static final int ERROR_INVALID_SIGNATURE = 9;
    public static final int ERROR_ACCESS_DENIED = 10;
    public static final int ERROR_FORBIDDEN = 11;

    private final int mError;
    private final String mRand;

    public ServerApiException(final int error) {
        super("Server API error: " + error);
        mError = error;
        // No reply body is given here, so getRand returns null.
        mRand = null;
    }

    public ServerApiException(final int error, JSONObject jsonObject) {
        super("Server API error: " + error);
        mError = error;
        mRand = extractRand(jsonObject);
    }

    public int getError() {
        return mError;
    }

    public String getRand() {
        return mRand;
    }

    /**
     * Returns null when the key is absent or JSONUtils.getString throws; the error is discarded so
     * the exception can still be built.
     */
    private static String extractRand(final JSONObject jsonObject) {
        String result = null;
        if (jsonObject.has("rand")) {
            try {
                result = JSONUtils.getString(jsonObject, "rand");
            } catch (Exception ignored) {
            }
        }
        return result;
    }

}
