/*
 * Sends a conference account's attribute settings to the server with a PUT. save reads six
 * attributes from a ConferenceAttributes at fixed indexes and turns each non-null one into a named
 * parameter. It then appends the account id and access token and sends the request. The JSON reply
 * is converted but not returned.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

import java.util.HashMap;

public class ServerApiFCC2SaveAccountAttributesProxy extends ServerApiFCC2AccountProxy {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2SaveAccountAttributesProxy(final OTAConfiguration config, final String accountId, final String accessToken) {
        super(config, "subscriptions/" + accountId + "/update_attributes");
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    public void save(final ConferenceAttributes attributes) throws Exception {

        final HashMap<String,String> params = new HashMap<String,String>();

        // Retrieve attributes
        final ConferenceAttributes.OnOffAttribute entryExitAttribute = (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(0);
        // Slots 0 to 5 must hold attributes of the cast types, in this order: four on/off
        // attributes, then two time attributes. If the order changes, values are sent under the
        // wrong parameter names or the cast fails with a ClassCastException.
        final ConferenceAttributes.OnOffAttribute announceParticipantsCountAttribute = (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(1);
        final ConferenceAttributes.OnOffAttribute showAllParticipantsAttribute = (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(2);
        final ConferenceAttributes.OnOffAttribute showAskJobCodeAttribute = (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(3);
        final ConferenceAttributes.TimeAttribute startWaitAttribute = (ConferenceAttributes.TimeAttribute) attributes.getAttribute(4);
        final ConferenceAttributes.TimeAttribute stopWaitAttribute = (ConferenceAttributes.TimeAttribute) attributes.getAttribute(5);

        // A null slot is skipped, so its parameter is absent from the request rather than sent
        // empty.
        if (entryExitAttribute != null) {
            params.put("entry_and_exit_tone", entryExitAttribute.getAttributeValue());
        }
        if (announceParticipantsCountAttribute != null) {
            params.put("announce_caller_count", announceParticipantsCountAttribute.getAttributeValue());
        }
        if (showAllParticipantsAttribute != null) {
            // The key "display_al" is sent exactly as written; a maintainer changing it must match
            // whatever the server expects.
            params.put("display_al", showAllParticipantsAttribute.getAttributeValue());
        }
        if (showAskJobCodeAttribute != null) {
            params.put("ask_job_code", showAskJobCodeAttribute.getAttributeValue());
        }
        // Unlike the on/off attributes, the time attributes take a string argument: "off" for the
        // start wait and "on" for the stop wait. How TimeAttribute.getAttributeValue uses that
        // string is decided inside that method.
        if (startWaitAttribute != null) {
            params.put("wait_for_host", startWaitAttribute.getAttributeValue("off"));
        }
        if (stopWaitAttribute != null) {
            params.put("continue_without_host", stopWaitAttribute.getAttributeValue("on"));
        }

        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        // The JSON object returned here is discarded, so save returns normally unless building,
        // running or converting the request throws.
        executeRequestAndConvertToJSONObject(preparePutRequest(null, params));
    }

}
