/*
 * Request with an optional body entity that reports "PUT" as its method; the base class copies the
 * entity on construction.
 */
package com.telvovia.voipclient.common.http;

public class HttpPutRequest extends AbsHttpRequestWithEntity {

    public HttpPutRequest(final String url, final AbsHttpRequestEntity entity) {
        super(url, entity);
    }

    @Override
    public String getMethod() {
        return "PUT";
    }
}
