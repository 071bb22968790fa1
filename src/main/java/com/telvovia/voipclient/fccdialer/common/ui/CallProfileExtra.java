/*
 * Bundle key under which a serialized call profile travels in intent extras and saved state.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

public class CallProfileExtra {
    public static final String KEY_CALL_PROFILE = "KEY_CALL_PROFILE";
}
