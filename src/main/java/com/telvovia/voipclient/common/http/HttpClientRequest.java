/*
 * Describes one HTTP call as method, URL, headers, body text and optional credentials, filled in
 * through Builder and turned into a request by build(). The constructor copies the builder's Data,
 * so later builder calls do not reach requests already built, and one Builder can produce several
 * requests. Each request gets a process-wide id from an atomic counter, used to tag log lines;
 * after building, only the URL and the header map can change.
 */
package com.telvovia.voipclient.common.http;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpClientRequest {

    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);

    /**
     * The first request gets 1; incrementAndGet keeps ids distinct across threads.
     */
    private final int mId = ID_COUNTER.incrementAndGet();

    private final Data mData;

    public static class Builder {

        private final Data mData = new Data();

        public void setMethod(final String method) {
            this.mData.mMethod = method;
        }

        public void setUrl(final String url) {
            this.mData.mUrl = url;
        }

        public void addHeader(final String key, final String value) {
            this.mData.mHeaders.put(key, value);
        }

        public void addHeaders(final HashMap<String, String> headers) {
            this.mData.mHeaders.putAll(headers);
        }

        public void setData(final String data) {
            this.mData.mData = data;
        }

        public void setUserName(final String userName) {
            this.mData.mUserName = userName;
        }

        public void setUserPwd(final String userPwd) {
            this.mData.mUserPwd = userPwd;
        }

        public HttpClientRequest build() {
            return new HttpClientRequest(this.mData);
        }
    }

    private HttpClientRequest(final Data data) {
        this.mData = new Data(data);
    }

    public int getId() {
        return mId;
    }

    public String getMethod() {
        return mData.mMethod;
    }

    public String getUrl() {
        return mData.mUrl;
    }

    public void setUrl(final String url) {
        mData.mUrl = url;
    }

    /**
     * Returns the live map, so callers can still add headers to a built request.
     */
    public HashMap<String, String> getHeaders() {
        return mData.mHeaders;
    }

    public String getData() {
        return mData.mData;
    }

    public String getUserName() {
        return mData.mUserName;
    }

    public String getUserPwd() {
        return mData.mUserPwd;
    }

    @Override
    public String toString() {
        return "[" + this.mId + "] " + mData.mMethod + ": " + mData.mUrl;
    }

    private static class Data {

        /**
         * Default method when the builder never calls setMethod.
         */
        private String mMethod = "GET";

        private String mUrl = null;

        private final HashMap<String, String> mHeaders = new HashMap<String, String>();

        private String mData = null;

        private String mUserName = null;

        private String mUserPwd = null;

        public Data() {
        }

        public Data(final Data data) {
            assign(data);
        }

        /**
         * Headers are cleared and refilled instead of shared, so each Data owns its own map; the
         * String fields are immutable and can be shared.
         */
        public void assign(final Data data) {
            this.mMethod = data.mMethod;
            this.mUrl = data.mUrl;
            this.mHeaders.clear();
            this.mHeaders.putAll(data.mHeaders);
            this.mData = data.mData;
            this.mUserName = data.mUserName;
            this.mUserPwd = data.mUserPwd;
        }
    }
}
