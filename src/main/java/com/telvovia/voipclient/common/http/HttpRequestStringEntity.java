/*
 * Request body that holds one string as given and returns it unchanged, null included, from
 * toString; duplicate makes a new entity around the same string.
 */
package com.telvovia.voipclient.common.http;

public class HttpRequestStringEntity extends AbsHttpRequestEntity {

    private final String mData;

    public HttpRequestStringEntity(final String data) {
        this.mData = data;
    }

    @Override
    public String toString() {
        return mData;
    }

    @Override
    public AbsHttpRequestEntity duplicate() {
        return new HttpRequestStringEntity(mData);
    }
}
