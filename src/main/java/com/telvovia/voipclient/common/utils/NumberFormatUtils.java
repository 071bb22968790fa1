/*
 * Strips a character sequence to its digits and, for 9 or 6 digits, groups them with dashes. Both
 * public methods go through extractBufferDigits, which refills a per-thread StringBuilder, and
 * each turns that builder into a String before returning.
 */
package com.telvovia.voipclient.common.utils;

@SuppressWarnings("UnusedDeclaration")
public class NumberFormatUtils {

    private static StringBuilder EMPTY_STRING_BUILDER = new StringBuilder();
    public static char DELIMITER_CHAR = '-';

    private static final ThreadLocal<StringBuilder> STRING_BUILDER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    private static StringBuilder extractBufferDigits(CharSequence string) {
        StringBuilder res;
        if (android.text.TextUtils.isEmpty(string)) {
            // Null or empty input gets the shared empty builder; it is never modified, since
            // formatDigits inserts only into builders of length 9 or 6.
            res = EMPTY_STRING_BUILDER;
        } else {
            res = STRING_BUILDER.get();
            res.delete(0, res.length());
            for (int i = 0; i < string.length(); i++) {
                final char ch = string.charAt(i);
                if (Character.isDigit(ch)) {
                    res.append(ch);
                }
            }
        }
        return res;
    }

    public static String extractDigits(CharSequence string) {
        return extractBufferDigits(string).toString();
    }

    public static String formatDigits(CharSequence string) {
        final StringBuilder res = extractBufferDigits(string);
        if (res.length() == 9) {
            // The second insert at 7 accounts for the first dash: "123456789" becomes "123-456789"
            // and then "123-456-789"; six digits become "123-456".
            res.insert(3, "-").insert(7, "-");
        } else if (res.length() == 6) {
            res.insert(3, "-");
        }
        return res.toString();
    }
}
