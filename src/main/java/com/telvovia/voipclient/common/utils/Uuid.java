/*
 * Produces random ids from the low 64 bits of a fresh random UUID: longs use all 64 bits, ints
 * keep the low 32, and the Abs variants apply Math.abs to that value.
 */
package com.telvovia.voipclient.common.utils;

import java.util.UUID;

public class Uuid {

    public static long genLongUuid() {
        return UUID.randomUUID().getLeastSignificantBits();
    }

    public static long genAbsLongUuid() {
        return Math.abs(UUID.randomUUID().getLeastSignificantBits());
    }

    public static int genIntUuid() {
        return (int) (UUID.randomUUID().getLeastSignificantBits() & 0xffffffffL);
    }

    public static int genAbsIntUuid() {
        return Math.abs((int) (UUID.randomUUID().getLeastSignificantBits() & 0xffffffffL));
    }
}
