/*
 * Checks PhoneNumberUtils on international numbers. format groups digits according to the calling
 * code and leaves unknown codes as typed. extractCountryCallingCode finds the country for a
 * calling code, including codes shared by several countries and members of the +1 plan resolved by
 * area code.
 */
package com.telvovia.voipclient.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest {

    @Test
    public void formatsInternationalNumbersByTheirCallingCode() {
        // Code 1 is grouped as a three-digit part in parentheses, then three digits, a dash and
        // four digits.
        assertEquals("+1 (415) 555-1234", PhoneNumberUtils.format("+1 415-555-1234", false));
        // "(0)" trunk prefix dropped; code 44 leaves ten digits.
        assertEquals("+44 (207) 123-4567", PhoneNumberUtils.format("+44 (0) 20 7123 4567", false));
        // Three-digit code, eight local digits: a space after the code only.
        assertEquals("+353 12345678", PhoneNumberUtils.format("+353 1 234 5678", false));
        // Unknown calling code: left as typed.
        assertEquals("+999 1234 5678", PhoneNumberUtils.format("+999 1234 5678", false));
    }

    @Test
    public void findsTheCountryOfTheLongestKnownPrefix() {
        // Code 44 resolves to GB.
        assertEquals("GB", PhoneNumberUtils.extractCountryCallingCode("+44 20 7123 4567").getCountryCodeIso2());
        // "+353" must match as a whole, not as a shorter prefix of it.
        assertEquals("IE", PhoneNumberUtils.extractCountryCallingCode("+353 1 234 5678").getCountryCodeIso2());
        // Shared codes resolve to their first country; NANP members by their area code.
        assertEquals("US", PhoneNumberUtils.extractCountryCallingCode("+1 416 555 0100").getCountryCodeIso2());
        // Code 7 is shared, and Russia comes first among its countries.
        assertEquals("RU", PhoneNumberUtils.extractCountryCallingCode("+7 495 123 4567").getCountryCodeIso2());
        final CountryCallingCodes.CountryCallingCode bahamas = PhoneNumberUtils.extractCountryCallingCode("+1 242 555 0100");
        assertEquals("BS", bahamas.getCountryCodeIso2());
        // The reported calling code joins 1 and the area code 242 into 1242.
        assertEquals(1242, bahamas.getCallingCode());

        // An unknown code gives no country, yet the leading plus still counts as a calling code
        // below.
        assertNull(PhoneNumberUtils.extractCountryCallingCode("+999 1234 5678"));
        assertTrue(PhoneNumberUtils.isPhoneNumberContainsCountryCallingCode("+999 1234 5678"));
        // A national number without "+" has neither a country nor a calling code.
        assertNull(PhoneNumberUtils.extractCountryCallingCode("020 7123 4567"));
        assertFalse(PhoneNumberUtils.isPhoneNumberContainsCountryCallingCode("020 7123 4567"));
    }
}
