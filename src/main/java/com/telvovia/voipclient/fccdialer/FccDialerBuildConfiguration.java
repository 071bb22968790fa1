/*
 * Supplies the shared code's BuildConfiguration from this app's resources. Each getter except
 * getClientType reads its resource again on every call, so the values follow the current
 * resources. The client type is a fixed constant instead.
 */
package com.telvovia.voipclient.fccdialer;

import android.content.Context;

import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;

/**
 * This build's settings, read from res/values/config.xml.
 */
public class FccDialerBuildConfiguration implements BuildConfiguration {

    private final Context mContext;

    public FccDialerBuildConfiguration(final Context context) {
        // Holding the application context rather than the given one keeps no activity alive for as
        // long as this object lives.
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isRelease() {
        return mContext.getResources().getBoolean(R.bool.config_release);
    }

    @Override
    public int getClientType() {
        // Fixed in code, not read from resources, so no resource change can alter the client type
        // the shared code sees.
        return CLIENT_TYPE_FCCDIALER;
    }

    @Override
    public String getServiceName() {
        return mContext.getString(R.string.config_service_name);
    }

    @Override
    public String getServiceUrl() {
        return mContext.getString(R.string.config_service_url);
    }

    @Override
    public String getApiClientId() {
        return mContext.getString(R.string.config_api_client_id);
    }

    @Override
    public String getApiSecretKey() {
        return mContext.getString(R.string.config_api_secret_key);
    }

    @Override
    public String getConfigurationUrl() {
        return mContext.getString(R.string.config_configuration_url);
    }

    @Override
    public String getForgotPasswordUrl() {
        return mContext.getString(R.string.config_forgot_password_url);
    }

    @Override
    public String getMarketUrl() {
        return mContext.getString(R.string.config_market_url);
    }
}
