/*
 * Turns a parsed equipment reply into an immutable holder of its SBC URL. Any non-zero return code
 * throws instead, so a caller only gets an instance from a reply that reports success.
 */
package com.telvovia.voipclient.common.config;

import com.telvovia.voipclient.common.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The per dial-in number equipment reply: {"retcode":0,"sbc_url":"..."}.
 */
public class OTAEquipmentConfiguration {

    private final String mSbcUrl;

    private OTAEquipmentConfiguration(final String sbcUrl) {
        mSbcUrl = sbcUrl;
    }

    /**
     * A non-zero retcode throws.
     */
    public static OTAEquipmentConfiguration createFromJsonObject(final JSONObject jsonObject) throws Exception {
        // org.json's getInt throws a JSONException when "retcode" is missing or not numeric, so
        // such a reply also fails.
        final int returnCode = jsonObject.getInt("retcode");
        if (returnCode != 0) {
            throw new Exception("Server error code: " + returnCode);
        }
        return new OTAEquipmentConfiguration(JSONUtils.getString(jsonObject, "sbc_url"));
    }

    public String getSbcUrl() {
        return mSbcUrl;
    }
}
