/*
 * Hands out ints counting down from Integer.MAX_VALUE; because the method is synchronized, each
 * call gets the next lower value, even across threads.
 */
package com.telvovia.voipclient.common.utils;

public class SurfaceTextureIdGenerator {

    private static int sId = Integer.MAX_VALUE;

    public static synchronized int generate() {
        return sId--;
    }
}
