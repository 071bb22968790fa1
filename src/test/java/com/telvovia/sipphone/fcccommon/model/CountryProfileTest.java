/*
 * Checks that a country profile takes its display name from the app's resources when its id
 * resolves, and otherwise falls back to the name set by the server.
 */
package com.telvovia.sipphone.fcccommon.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryProfileTest {

    @Test
    public void countryNameComesFromResourcesElseFromTheServer() {
        final Context context = RuntimeEnvironment.getApplication();
        final CountryProfile profile = new CountryProfile();
        profile.setCountry("Server name");

        // An id in this form, with a prefix before "gb", still resolves to a resource name.
        profile.setCountryId("44:gb");
        assertEquals("United Kingdom", profile.getCountryInCurrentLocale(context));

        // "XX" does not resolve, so the name set above is returned.
        profile.setCountryId("XX");
        assertEquals("Server name", profile.getCountryInCurrentLocale(context));
    }
}
