/*
 * Describes one build flavour: a release flag, a client type from the three constants, and
 * service, API and configuration URLs. Instance holds one process-wide configuration that assign
 * sets and getConfiguration returns. Because getConfiguration asserts the value is set, assign
 * must run first, as Application.onCreate does.
 */
package com.telvovia.voipclient.fccdialer.common.config;

import com.telvovia.voipclient.common.utils.Assert;

public interface BuildConfiguration {
    public static final int CLIENT_TYPE_FCCI = 0;
    public static final int CLIENT_TYPE_FCCHD = 1;
    public static final int CLIENT_TYPE_FCCDIALER = 2;

    public boolean isRelease();
    public int getClientType();
    public String getServiceName();
    public String getServiceUrl();
    public String getApiClientId();
    public String getApiSecretKey();
    public String getConfigurationUrl();
    public String getForgotPasswordUrl();
    public String getMarketUrl();

    public class Instance {
        /**
         * Null until assign is called; assigning again replaces the value for every later caller.
         */
        private static BuildConfiguration sFCCConfiguration = null;

        public static void assign(final BuildConfiguration configuration) {
            sFCCConfiguration = configuration;
        }

        public static BuildConfiguration getConfiguration() {
            Assert.ASSERT(sFCCConfiguration != null);
            return sFCCConfiguration;
        }
    }
}
