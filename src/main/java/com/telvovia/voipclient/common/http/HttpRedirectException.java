/*
 * IOException that carries a redirect target URL, possibly null, from HttpClient's single attempt
 * back to its retry loop.
 */
package com.telvovia.voipclient.common.http;

import java.io.IOException;

public class HttpRedirectException extends IOException {

    private final String mUrl;

    public HttpRedirectException(final String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
