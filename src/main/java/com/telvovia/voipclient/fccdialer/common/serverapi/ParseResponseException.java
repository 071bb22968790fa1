/*
 * Checked exception for a server reply that cannot be read as the expected JSON or model, wrapping
 * the underlying cause.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

public class ParseResponseException extends Exception {

    private static final long serialVersionUID = 666887381739613006L;

    public ParseResponseException() {
        super();
    }

    public ParseResponseException(Exception e) {
        super(e);
    }
}
