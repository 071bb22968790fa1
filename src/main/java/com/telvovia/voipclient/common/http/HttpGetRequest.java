/*
 * Request description whose method is always "GET", with a URL and headers but no body.
 */
package com.telvovia.voipclient.common.http;

public class HttpGetRequest extends AbsHttpRequest {

    public HttpGetRequest(final String url) {
        super(url);
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
