package com.telvovia.voipclient.common.config;

/**
 * What the VoIP call preparation reads from a configuration: gateways, SBC URLs and the API base.
 */
public interface BaseOTAConfiguration {
    GatewayUrl[] getGateways();

    String[] getSbcUrls();

    String getApiUrl();
}
