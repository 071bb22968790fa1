/*
 * Request with an optional body entity that reports "POST" as its method; the base class copies
 * the entity on construction.
 */
package com.telvovia.voipclient.common.http;

public class HttpPostRequest extends AbsHttpRequestWithEntity {

    public HttpPostRequest(final String url, final AbsHttpRequestEntity entity) {
        super(url, entity);
    }

    @Override
    public String getMethod() {
        return "POST";
    }
}
