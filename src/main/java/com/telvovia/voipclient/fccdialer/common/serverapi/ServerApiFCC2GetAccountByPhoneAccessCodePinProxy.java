/*
 * Looks up an account's call profile from a dial-in number, an access code and a subscriber PIN.
 * getAccount sends these three values as GET parameters to the get_access_token path, which the
 * email-and-password lookup also uses. It then parses the JSON reply into
 * OnlineCallProfileFCCType3 and turns any parsing failure into a ParseResponseException.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2GetAccountByPhoneAccessCodePinProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mPhoneNumber;
    private final String mAccessCode;
    private final String mPin;

    public ServerApiFCC2GetAccountByPhoneAccessCodePinProxy(final OTAConfiguration config, final String phoneNumber, final String accessCode, final String pin) {
        super(config, "subscriptions/get_access_token");
        mPhoneNumber = phoneNumber;
        mAccessCode = accessCode;
        mPin = pin;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public OnlineCallProfileFCCType3 getAccount() throws Exception {
        final HashMap<String,String> params = new HashMap<>();
        // The phone number goes through PhoneNumberUtils.extractDigits before it is sent, not as
        // typed. The access code and PIN are sent exactly as they were given to the constructor.
        params.put("dialin_number", PhoneNumberUtils.extractDigits(mPhoneNumber, true));
        params.put("access_code", mAccessCode);
        params.put("subscriber_pin", mPin);
        final JSONObject response = executeRequestAndConvertToJSONObject(prepareGetRequest(params));
        return parseResponse(response);
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private OnlineCallProfileFCCType3 parseResponse(final JSONObject jo) throws ParseResponseException {
        // Only failures inside createFromJsonObject are wrapped here. Exceptions from the request
        // itself propagate from getAccount as they are.
        try {
            return OnlineCallProfileFCCType3.createFromJsonObject(jo);

        } catch (final Exception exc) {
            // Consider any errors as whole response parsing error
            throw new ParseResponseException(exc);
        }
    }
}
