/*
 * Checks the dial strings that each call-profile kind builds: a PSTN string for dialing, a PSTN
 * string for invitations, and a SIP user part joined to a given address. The local profile is
 * filled through setters. The two online kinds are parsed from JSON server replies by their
 * createFromJsonObject factories. In every expected value the phone number shrinks to a leading
 * plus and its digits.
 */
package com.telvovia.sipphone.fcccommon.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PSTN, invitation and SIP dial strings of the three profile types, from server replies in the
 * stand-in's formats.
 */
@RunWith(RobolectricTestRunner.class)
public class CallProfileDialStringsTest {

    /**
     * The PSTN getters take this Robolectric application context; the SIP getter takes only the
     * address to append.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void localProfile() {
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDialInPhoneNumber("+1 (212) 555-0100");
        profile.setGuestAccessCode("12345678");
        // Worked example: "+1 (212) 555-0100" becomes "+12125550100", followed by two commas, the
        // eight-digit code and the suffix "#1".
        assertEquals("+12125550100,,12345678#1", profile.getActiveDialinPstnUrl(mContext));
        // The SIP form drops the plus and joins the number and the code with "_", then "@" and the
        // address passed in.
        assertEquals("12125550100_12345678@10.1.1.1:5060", profile.getActiveDialinSipUrl("10.1.1.1:5060"));
        profile.setGuestAccessCode("123456789");
        // For invitations a nine-digit code ends in "#" alone.
        assertEquals("+12125550100,,123456789#", profile.getActiveDialinPstnUrlForInvitation(mContext));
        // A guest profile without a code dials the bare number.
        profile.setGuestAccessCode("");
        assertEquals("+12125550100", profile.getActiveDialinPstnUrl(mContext));
    }

    @Test
    public void fcc1Profile() throws Exception {
        // Here the number comes from the "dial-in-numbers" object's "number" field and the code
        // from "accesscode".
        final AbsOnlineCallProfile profile = OnlineCallProfileFCCType1.createFromJsonObject(new JSONObject(
                "{\"retcode\":0,\"accountid\":\"7001\",\"name\":\"Bob Stone\",\"email\":\"bob@example.com\",\"accesscode\":\"654321\","
                        + "\"pin\":\"1111\",\"dial-in-numbers\":{\"number\":\"+1 212 555 0199\"},\"playback-numbers\":{}}"));
        // Type 1 puts three commas before the code and ends with "*1"; the reply's "pin" appears
        // nowhere in the string.
        assertEquals("+12125550199,,,654321*1", profile.getActiveDialinPstnUrl(mContext));
        assertEquals("+12125550199,,,654321#", profile.getActiveDialinPstnUrlForInvitation(mContext));
        // Type 1 adds "_Host" after the code in the SIP user part.
        assertEquals("12125550199_654321_Host@gw", profile.getActiveDialinSipUrl("gw"));
    }

    @Test
    public void fcc2ProfileInTheSelectedCountry() throws Exception {
        // The reply lists GB before US, so the default choice is not simply the first toll number.
        final AbsOnlineCallProfile profile = OnlineCallProfileFCCType3.createFromJsonObject(new JSONObject(
                "{\"retcode\":0,\"access_token\":\"T\",\"subscription\":{\"id\":\"1001\",\"access_code\":\"123456\",\"subscriber_pin\":\"7890\","
                        + "\"toll_numbers\":[{\"country_code\":\"GB\",\"dial_in_number\":\"+44 20 7946 0100\"},"
                        + "{\"country_code\":\"US\",\"dial_in_number\":\"+1 212 555 0100\"}]}}"));
        // US comes first when nothing is selected
        assertEquals("+12125550100,,,123456*7890#", profile.getActiveDialinPstnUrl(mContext));
        // The SIP user part carries both the access code and the subscriber pin, each after an
        // underscore.
        assertEquals("12125550100_123456_7890@gw", profile.getActiveDialinSipUrl("gw"));
        profile.setActiveCountryId("GB");
        // Selecting GB swaps in the GB toll number and keeps the code and pin the same.
        assertEquals("+442079460100,,,123456*7890#", profile.getActiveDialinPstnUrl(mContext));
        // The invitation form drops "*" and the pin and keeps the trailing "#".
        assertEquals("+442079460100,,,123456#", profile.getActiveDialinPstnUrlForInvitation(mContext));
    }
}
