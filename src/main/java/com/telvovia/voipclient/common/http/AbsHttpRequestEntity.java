/*
 * Contract for request bodies: text form via toString and an independent copy via duplicate.
 */
package com.telvovia.voipclient.common.http;

public abstract class AbsHttpRequestEntity {

    @Override
    public abstract String toString();

    public abstract AbsHttpRequestEntity duplicate();
}
