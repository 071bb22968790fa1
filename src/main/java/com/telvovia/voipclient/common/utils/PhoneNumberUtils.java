/*
 * Validates, normalizes and formats phone numbers made of digits, a leading '+', separators and
 * dialing control characters. parsePhoneNumber does the core work: it keeps digits and a leading
 * '+', drops separators and a "(0)" trunk prefix, and either stops at the first control character
 * or keeps the rest while recording where control characters begin. format combines validate, the
 * parser, a longest-prefix lookup in CountryCallingCodes and a digit pattern. Scratch builders and
 * index holders are thread-local, so each thread reuses its own buffers and copies results out as
 * Strings.
 */
package com.telvovia.voipclient.common.utils;

@SuppressWarnings("UnusedDeclaration")
public class PhoneNumberUtils {

    /**
     * Dialing control characters: parsePhoneNumber ends the number at the first one unless told to
     * keep them, and validate stops counting digits once one appears.
     */
    private static final String PHONE_NUMBER_CONTROL_CHARS = "*#N,;";
    private static final String PHONE_NUMBER_SEPARATORS = "/.()- ";
    private static final char PHONE_NUMBER_INTERNATIONAL_SIGN = '+';
    /**
     * Serves both as the minimum raw length in validate and as the minimum digit count for
     * formatting.
     */
    private static final int PHONE_NUMBER_MIN_DIGITS_COUNT = 4;

    /**
     * validate returns an OR of the flags below, or 0 for null input, input shorter than four
     * characters or any character outside the known sets.
     */
    public static final int VALIDATION_INVALID_PHONE_NUMBER = 0;
    public static final int VALIDATION_PHONE_NUMBER_CONTAINS_INTERNATIONAL_SIGN = 1;
    public static final int VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS = 1 << 1;
    public static final int VALIDATION_PHONE_NUMBER_CONTAINS_SEPARATORS = 1 << 2;
    public static final int VALIDATION_PHONE_NUMBER_CONTAINS_CONTROL_CHARS = 1 << 3;

    /**
     * ISO codes for which formatForDialer gives a bare 10-digit number the +1 calling code.
     */
    private static final String[] NORTH_AMERICAN_ISO_CODES = new String[]{"US", "CA", "DO"};

    private static final ThreadLocal<StringBuilder> STRING_BUILDER_DIGITS = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    private static final ThreadLocal<StringBuilder> STRING_BUILDER_FORMAT = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    /**
     * One-element arrays serve as mutable int holders. The parser and format each have their own,
     * because format passes its holder into parsePhoneNumber, which uses PARSE_INDEX_PTR for the
     * "(0)" search.
     */
    private static final ThreadLocal<int[]> PARSE_INDEX_PTR = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private static final ThreadLocal<int[]> FORMAT_INDEX_PTR = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public static String extractDigits(String phoneNumber, boolean saveInternationalSign) {
        String result = "";
        if (phoneNumber != null) {
            // Control characters are not kept, so the result ends before the first one, e.g. "555
            // 1234,99" gives "5551234".
            result = parsePhoneNumber(phoneNumber, saveInternationalSign, false, null);
        }
        return result;
    }

    public static String format(String phoneNumber, boolean trimControlChars) {
        String result = phoneNumber;
        // Input without at least four digits before any control character is returned unchanged.
        if ((validate(phoneNumber) & VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS) != 0) {
            final int[] controlCharsStartIndex = FORMAT_INDEX_PTR.get();
            String digits = parsePhoneNumber(phoneNumber, true, !trimControlChars, controlCharsStartIndex);
            int digitsCount;
            // digitsCount is the number of parsed characters before the first kept control
            // character, including a leading '+'; without control characters it is the whole
            // parsed length.
            if (controlCharsStartIndex[0] != -1) {
                digitsCount = controlCharsStartIndex[0];
            } else {
                digitsCount = digits.length();
            }
            boolean hasInternationalSign = false;
            if (digitsCount > 0) {
                hasInternationalSign = (digits.charAt(0) == PHONE_NUMBER_INTERNATIONAL_SIGN);
            }
            if (hasInternationalSign) {
                String pattern = null;
                final CountryCallingCodes.CountryCallingCode countryCallingCode = extractCountryCallingCodeFromParsedPhoneNumber(digits, controlCharsStartIndex[0]);
                // If no calling code is found, or fewer than four digits follow it, the original
                // input is returned.
                if (countryCallingCode != null) {
                    final int callingCodeLen = getCallingCodeLength(countryCallingCode.getCallingCode());
                    // Subtracts the calling code and the '+': "+15551234567" with calling code 1
                    // gives 12 - 1 - 1 = 10.
                    final int digitsCountWithiutCallingCode = digitsCount - callingCodeLen - 1;
                    if (digitsCountWithiutCallingCode >= PHONE_NUMBER_MIN_DIGITS_COUNT) {
                        // Each pattern has one x for the '+' and each calling-code digit, then a
                        // space. With exactly 10 national digits the rest is grouped as "(xxx)
                        // xxx-xxxx"; otherwise the remaining characters are copied unchanged. If
                        // the lookup yields 1, "+15551234567" becomes "+1 (555) 123-4567".
                        final boolean _10digits = (digitsCountWithiutCallingCode == 10);
                        switch (callingCodeLen) {
                            case 1:
                                pattern = _10digits ? "xx (xxx) xxx-xxxx" : "xx ";
                                break;
                            case 2:
                                pattern = _10digits ? "xxx (xxx) xxx-xxxx" : "xxx ";
                                break;
                            case 3:
                                pattern = _10digits ? "xxxx (xxx) xxx-xxxx" : "xxxx ";
                                break;
                            case 4:
                                pattern = _10digits ? "xxxxx (xxx) xxx-xxxx" : "xxxxx ";
                                break;
                            case 5:
                                pattern = _10digits ? "xxxxxx (xxx) xxx-xxxx" : "xxxxxx ";
                                break;
                            case 6:
                                pattern = _10digits ? "xxxxxxx (xxx) xxx-xxxx" : "xxxxxxx ";
                                break;
                            case 7:
                                pattern = _10digits ? "xxxxxxxx (xxx) xxx-xxxx" : "xxxxxxxx ";
                                break;
                        }
                        result = formatPhoneNumberByPattern(digits, pattern);
                    }
                }
            } else if (digitsCount >= PHONE_NUMBER_MIN_DIGITS_COUNT) {
                // Numbers without '+' are grouped only when exactly 10 long, e.g. "5551234567"
                // becomes "(555) 123-4567"; other lengths return the parsed string with separators
                // removed.
                if (digitsCount == 10) {
                    digits = formatPhoneNumberByPattern(digits, "(xxx) xxx-xxxx");
                }
                result = digits;
            }
        }
        return result;
    }

    public static String formatForDialer(String phoneNumber, String isoCode) {
        String result = extractDigits(phoneNumber, true);
        if (!TextUtils.isEmpty(result)) {
            // Only numbers without '+' change. Ten digits get "+1" when isoCode matches US, CA or
            // DO ignoring case, and "+" otherwise. Longer numbers get "+", and shorter ones stay
            // as they are. Example: "555-123-4567" with "us" gives "+15551234567".
            if (!result.startsWith("+")) {
                if (result.length() == 10) {
                    boolean equalsFound = false;
                    for (String iso : NORTH_AMERICAN_ISO_CODES) {
                        if (TextUtils.equalsIgnoreCase(iso, isoCode)) {
                            equalsFound = true;
                            break;
                        }
                    }
                    result = equalsFound ? "+1" + result : "+" + result;
                } else if (result.length() > 10) {
                    result = "+" + result;
                }
            }
        }
        return result;
    }

    public static boolean isPhoneNumberContainsCountryCallingCode(String phoneNumber) {
        if (phoneNumber != null) {
            final String digits = parsePhoneNumber(phoneNumber, true, false, null);
            // -1 means no control-character index, since the parsed string already ends before any
            // control character.
            return isParsedPhoneNumberContainsCountryCallingCode(digits, -1);
        }
        return false;
    }

    public static CountryCallingCodes.CountryCallingCode extractCountryCallingCode(String phoneNumber) {
        if (phoneNumber != null) {
            final String digits = parsePhoneNumber(phoneNumber, true, false, null);
            return extractCountryCallingCodeFromParsedPhoneNumber(digits, -1);
        }
        return null;
    }

    public static int validate(String phoneNumber) {
        int result = VALIDATION_INVALID_PHONE_NUMBER;
        if (phoneNumber != null) {
            // The raw length, separators included, must reach four before any character is
            // examined.
            if (phoneNumber.length() >= PHONE_NUMBER_MIN_DIGITS_COUNT) {
                int digitsLen = 0;
                for (int i = 0; i < phoneNumber.length(); i++) {
                    final char ch = phoneNumber.charAt(i);
                    if (ch == PHONE_NUMBER_INTERNATIONAL_SIGN) {
                        // The '+' flag is set only while the digits and control-character flags
                        // are still clear; a '+' after that is accepted without setting it.
                        if (((result & VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS) == 0)
                                && ((result & VALIDATION_PHONE_NUMBER_CONTAINS_CONTROL_CHARS) == 0)) {
                            result |= VALIDATION_PHONE_NUMBER_CONTAINS_INTERNATIONAL_SIGN;
                        }
                    } else if (Character.isDigit(ch)) {
                        // Digits after a control character are not counted, so "12,34" never gets
                        // the digits flag.
                        if ((result & VALIDATION_PHONE_NUMBER_CONTAINS_CONTROL_CHARS) == 0) {
                            if (++digitsLen >= PHONE_NUMBER_MIN_DIGITS_COUNT) {
                                result |= VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS;
                            }
                        }
                    } else if (PHONE_NUMBER_SEPARATORS.indexOf(ch) != -1) {
                        result |= VALIDATION_PHONE_NUMBER_CONTAINS_SEPARATORS;
                    } else if (PHONE_NUMBER_CONTROL_CHARS.indexOf(ch) != -1) {
                        result |= VALIDATION_PHONE_NUMBER_CONTAINS_CONTROL_CHARS;
                    } else {
                        // Example: "+1 (555) 123-4567" returns 1 | 2 | 4 = 7, while "12a4" returns
                        // 0.
                        result = VALIDATION_INVALID_PHONE_NUMBER;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static String formatPhoneNumberByPattern(String phoneNumber, String pattern) {
        final StringBuilder builder = STRING_BUILDER_FORMAT.get();
        builder.setLength(0);
        int phoneNumberIdx = 0;
        int patterIdx = 0;
        // Each 'x' in the pattern takes the next character of the number, and other pattern
        // characters are copied literally; once the pattern runs out, the rest of the number is
        // appended. The loop ends with the number, so trailing pattern literals are dropped: "123"
        // with "(xxx) xxx-xxxx" gives "(123".
        while (phoneNumberIdx < phoneNumber.length()) {
            char ch;
            if (patterIdx < pattern.length()) {
                ch = pattern.charAt(patterIdx++);
                if (ch == 'x') {
                    ch = phoneNumber.charAt(phoneNumberIdx++);
                }
            } else {
                ch = phoneNumber.charAt(phoneNumberIdx++);
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    private static int getCallingCodeLength(int callingCode) {
        int len = 0;
        // Counts decimal digits, e.g. 44 gives 2; zero or a negative value gives 0.
        while (callingCode > 0) {
            ++len;
            callingCode /= 10;
        }
        return len;
    }

    private static boolean isParsedPhoneNumberContainsCountryCallingCode(String parsedPhoneNumber, int controlCharsStartIndex) {
        if (controlCharsStartIndex != -1) {
            // An index past the end is treated as meaning there are no control characters.
            if (controlCharsStartIndex > parsedPhoneNumber.length()) {
                controlCharsStartIndex = -1;
            }
        }
        final int digitsLen = ((controlCharsStartIndex >= 0) ? controlCharsStartIndex : parsedPhoneNumber.length());
        // Needs '+' plus at least one more character before the control characters; "+" alone, or
        // an index of 0, gives false.
        if (digitsLen > 1) {
            return (parsedPhoneNumber.charAt(0) == PHONE_NUMBER_INTERNATIONAL_SIGN);
        }
        return false;
    }

    private static CountryCallingCodes.CountryCallingCode extractCountryCallingCodeFromParsedPhoneNumber(String parsedPhoneNumber, int controlCharsStartIndex) {
        if (isParsedPhoneNumberContainsCountryCallingCode(parsedPhoneNumber, controlCharsStartIndex)) {
            if (controlCharsStartIndex != -1) {
                if (controlCharsStartIndex > parsedPhoneNumber.length()) {
                    controlCharsStartIndex = -1;
                }
            }
            int callingCode = 0;
            final int digitsLen = ((controlCharsStartIndex >= 0) ? controlCharsStartIndex : parsedPhoneNumber.length());
            // Reads at most six characters after '+' as a number. They are all digits, because the
            // parser keeps only a leading '+', digits and control characters, and digitsLen stops
            // before the first control character.
            for (int i = 1; (i < digitsLen) && (i < 7); ++i) {
                final int digit = parsedPhoneNumber.charAt(i) - '0';
                callingCode = callingCode * 10 + digit;
            }
            // Longest-prefix match: "+442071234567" reads 442071 and then tries 442071, 44207,
            // 4420, 442, 44 and 4, returning the first code the table knows; reaching zero gives
            // null.
            while (callingCode > 0) {
                final CountryCallingCodes.CountryCallingCode countryCallingCode = CountryCallingCodes.findCountryCallingCode(callingCode);
                if (countryCallingCode != null) {
                    return countryCallingCode;
                }
                callingCode /= 10;
            }
        }
        return null;
    }

    private static boolean searchCharInPhoneNumber(String phoneNumber, char toFind, int[] idxPtr) {
        boolean result = false;
        // Skips spaces from idxPtr[0] and succeeds only if the first non-space character equals
        // toFind, then moves idxPtr[0] just past it; on failure idxPtr is not changed.
        for (int i = idxPtr[0]; i < phoneNumber.length(); ++i) {
            final char ch = phoneNumber.charAt(i);
            if (ch == toFind) {
                idxPtr[0] = i + 1;
                result = true;
                break;
            } else if (ch != ' ') {
                break;
            }
        }
        return result;
    }

    public static String parsePhoneNumber(String phoneNumber, boolean internationalSign,
                                          boolean keepControlChars, int[] controlCharsStartIndex) {
        String result = "";
        if (phoneNumber != null) {
            final StringBuilder builder = STRING_BUILDER_DIGITS.get();
            builder.setLength(0);
            boolean controlCharsFound = false;
            if (controlCharsStartIndex != null) {
                // Reset to -1 so the caller sees -1 when no control character is kept.
                controlCharsStartIndex[0] = -1;
            }
            for (int i = 0; i < phoneNumber.length(); ++i) {
                final char ch = phoneNumber.charAt(i);
                if (Character.isDigit(ch)) {
                    builder.append(ch);
                } else if ((ch == PHONE_NUMBER_INTERNATIONAL_SIGN) && internationalSign && (builder.length() == 0)) {
                    builder.append(ch);
                } else if (!controlCharsFound
                        && (ch == '(')) {
                    // Skip a "(0)" trunk prefix; continue right after the closing bracket
                    final int[] idx = PARSE_INDEX_PTR.get();
                    idx[0] = i + 1;
                    // Spaces are allowed inside, so "( 0 )" is skipped too. For "(012)" the ')'
                    // check fails, so only the '(' is dropped and 0, 1 and 2 are kept as digits.
                    if (searchCharInPhoneNumber(phoneNumber, '0', idx)
                            && searchCharInPhoneNumber(phoneNumber, ')', idx)) {
                        // Minus one because the loop's ++i then lands on the character just after
                        // ')'.
                        i = idx[0] - 1;
                    }
                } else {
                    // Characters that are neither digits nor control characters, such as
                    // separators, are dropped here.
                    if (PHONE_NUMBER_CONTROL_CHARS.indexOf(ch) != -1) {
                        controlCharsFound = true;
                        if (!keepControlChars) {
                            // Without keepControlChars the result ends at the first control
                            // character: "+44 (0) 20 7946,123" gives "+44207946".
                            break;
                        }
                        builder.append(ch);
                        if (controlCharsStartIndex != null) {
                            if (controlCharsStartIndex[0] == -1) {
                                // With keepControlChars the same input gives "+44207946,123" and
                                // an index of 9, where ',' sits in the result; digits after it are
                                // still appended.
                                controlCharsStartIndex[0] = builder.length() - 1;
                            }
                        }
                    }
                }
            }

            result = builder.toString();
        }
        return result;
    }
}
