/*
 * Abstract base for second-generation proxies addressed under the "subscriptions" path; the second
 * constructor lets a subclass use another path, joined to the configured API URL by getApiUrl.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;

@SuppressWarnings("WeakerAccess")
public abstract class ServerApiFCC2AccountProxy extends ServerApiFCC2BaseProxy {

    public static final String BASE_PATH = "subscriptions";

    public ServerApiFCC2AccountProxy(final OTAConfiguration otaConfiguration) {
        super(otaConfiguration, BASE_PATH);
    }

    public ServerApiFCC2AccountProxy(final OTAConfiguration otaConfiguration, final String path) {
        super(otaConfiguration, path);
    }

}
