/*
 * Packs two ints into one long, the first in the high 32 bits and the second, masked against sign
 * extension, in the low 32 bits, and unpacks them.
 */
package com.telvovia.voipclient.common.utils;

public final class DoubleInt
{

    private DoubleInt()
    {
    }

    public static long encode(final int firstInt, final int secondInt)
    {
        return ((long)firstInt << 32) | ((long)secondInt & 0xFFFFFFFFL);
    }

    public static int decodeFirstInt(final long doubleInt)
    {
        return (int)((doubleInt >> 32) & 0xFFFFFFFFL);
    }

    public static int decodeSecondInt(final long doubleInt)
    {
        return (int)(doubleInt & 0xFFFFFFFFL);
    }
}
