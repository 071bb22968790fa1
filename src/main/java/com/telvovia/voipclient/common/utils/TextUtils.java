/*
 * Null-tolerant string helpers: null counts as empty for isEmpty and notNull, two nulls are equal,
 * and a containment check with a null argument is false.
 */
package com.telvovia.voipclient.common.utils;

import java.util.Locale;

public class TextUtils {

    public static boolean isEmpty(final String str) {
        return (str == null || str.length() == 0);
    }

    public static String notNull(final String str) {
        return (str == null ? "" : str);
    }

    public static boolean equals(final String a, final String b) {
        return android.text.TextUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        // If either side is null, the result is true only when both are null; otherwise case is
        // ignored.
        return ((a == null) || (b == null)) ? android.text.TextUtils.equals(a, b) : a.equalsIgnoreCase(b);
    }

    public static boolean contains(final String where, final String str) {
        return ((where != null) && (str != null)) ? where.contains(str) : false;
    }

    public static boolean containsIgnoreCase(final String where, final String str) {
        if ((where == null) || (str == null)) {
            return false;
        }
        final int whereLength = where.length();
        if (whereLength < str.length()) {
            return false;
        }
        // Both strings are upper-cased with the default locale, so matching follows that locale's
        // case rules; e.g. "Hello" contains "ELL".
        final Locale locale = Locale.getDefault();
        return where.toUpperCase(locale).contains(str.toUpperCase(locale));
    }
}
