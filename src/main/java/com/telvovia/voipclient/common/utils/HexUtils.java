/*
 * Converts between byte arrays and hex text; decoding the output of encodeHexString gives back
 * equal bytes, and decoding also accepts uppercase.
 */
package com.telvovia.voipclient.common.utils;

/**
 * Hex text of bytes: two lowercase characters a byte, no separators.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeHexString(final byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble: byte
            // 0xA5 (-91) gives index 10, "a", then index 5, "5".
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Either case is read. Odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] decodeHexString(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final int high = Character.digit(hex.charAt(i * 2), 16);
            final int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + hex.substring(i * 2, i * 2 + 2));
            }
            // After the check both nibbles are in 0..15, so "ff" gives 255, which the cast stores
            // as -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
