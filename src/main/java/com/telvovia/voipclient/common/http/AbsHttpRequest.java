package com.telvovia.voipclient.common.http;

import java.util.HashMap;

public abstract class AbsHttpRequest {

    private final String mUrl;

    private final HashMap<String, String> mHeaders = new HashMap<String, String>();

    public AbsHttpRequest(final String url) {
        this.mUrl = url;
    }

    public abstract String getMethod();

    public String getUrl() {
        return mUrl;
    }

    public void addHeader(final String key, final String value) {
        mHeaders.put(key, value);
    }

    /**
     * Returns the live map, so changes made by the caller alter this request's headers.
     */
    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String toString() {
        return getMethod() + ": " + getUrl();
    }
}
