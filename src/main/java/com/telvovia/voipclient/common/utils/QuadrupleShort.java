/*
 * Packs four shorts into one long, with the first short in the top 16 bits and the fourth in the
 * lowest, and unpacks each by shifting and casting back to short so negative values round-trip.
 */
package com.telvovia.voipclient.common.utils;

public final class QuadrupleShort {

    private QuadrupleShort() {
    }

    public static long encode(final short s1, final short s2, final short s3, final short s4) {
        // Masking s2 to s4 stops a negative short's sign extension from overwriting the higher
        // fields; e.g. encode(-1, 0, 0, 1) gives 0xFFFF000000000001.
        return (((long) s1) << 48) | ((0xFFFFL & ((long) s2)) << 32) | ((0xFFFFL & ((long) s3)) << 16) | (0xFFFFL & ((long) s4));
    }

    public static short decodeFirstShort(final long value) {
        return (short) ((value >> 48) & 0xFFFFL);
    }

    public static short decodeSecondShort(final long value) {
        return (short) ((value >> 32) & 0xFFFFL);
    }

    public static short decodeThirdShort(final long value) {
        return (short) ((value >> 16) & 0xFFFFL);
    }

    public static short decodeFourthShort(final long value) {
        return (short) (value & 0xFFFFL);
    }
}
