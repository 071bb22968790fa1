/*
 * Request body built from a name-to-value map that is copied on construction, so later changes to
 * the caller's map are not seen; a null map gives an empty one.
 */
package com.telvovia.voipclient.common.http;

import com.telvovia.voipclient.common.utils.CommonUtils;

import java.util.HashMap;

public class HttpRequestParamsEntity extends AbsHttpRequestEntity {

    private final HashMap<String, String> mParams = new HashMap<String, String>();

    public HttpRequestParamsEntity(final HashMap<String, String> params) {
        if (params != null) {
            this.mParams.putAll(params);
        }
    }

    @Override
    public String toString() {
        // Text form comes from CommonUtils.urlPramsToString over the copied map.
        return CommonUtils.urlPramsToString(mParams);
    }

    @Override
    public AbsHttpRequestEntity duplicate() {
        return new HttpRequestParamsEntity(mParams);
    }
}
