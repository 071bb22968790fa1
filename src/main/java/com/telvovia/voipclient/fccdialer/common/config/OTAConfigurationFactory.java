/*
 * Fetches the dialer's over-the-air configuration, using a URL taken from the global
 * BuildConfiguration and an XmlHandler made here to parse the feed. The handler keeps one Builder
 * for the whole parse. Start tags on a package element whose platform is android_dialer supply the
 * version and force flag and open an Android section, and end tags copy trimmed text from
 * recognised elements into the builder. getOTAConfiguration then builds the result. Matching is
 * done on the end of the element path, so the same layout nested deeper still matches.
 */
package com.telvovia.voipclient.fccdialer.common.config;

import android.text.TextUtils;

import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.AbsOTAConfigurationFactory;
import com.telvovia.voipclient.common.config.GatewayUrl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OTAConfigurationFactory extends AbsOTAConfigurationFactory {

    @Override
    protected String getConfigurationUrl() {
        // Requires BuildConfiguration.Instance to have been assigned before the configuration is
        // fetched.
        return BuildConfiguration.Instance.getConfiguration().getConfigurationUrl();
    }

    @Override
    protected AbsXmlHandler createXmlHandler() {
        return new XmlHandler();
    }

    /////
    // XmlHandler
    /////

    protected static class XmlHandler extends AbsXmlHandler {
        private final OTAConfiguration.Builder mBuilder;
        /**
         * True between the start and end tags of an android_dialer package, so only that package's
         * download URLs are read and other platforms' packages are skipped.
         */
        private boolean mInAndroidExecutableSection = false;

        public XmlHandler() {
            mBuilder = new OTAConfiguration.Builder();
        }

        @Override
        protected void doStartElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            super.doStartElement(uri, localName, qName, attributes);

            // For Android executables scan for the version number.
            if (getElementPath().endsWith("config/executables/package")) {
                // The platform match ignores case. A missing force attribute reads as false, and a
                // missing version attribute passes null to setVersion, replacing the default "0".
                if ("android_dialer".equalsIgnoreCase(attributes.getValue("platform"))) {
                    mInAndroidExecutableSection = true;
                    mBuilder.setForceUpdate("true".equalsIgnoreCase(attributes.getValue("force")));
                    mBuilder.setVersion(attributes.getValue("version"));
                }
            }
        }

        @Override
        protected void doEndElement(final String uri, final String localName, final String qName) throws SAXException {
            super.doEndElement(uri, localName, qName);

            GatewayUrl gateway;

            // Closing any package ends the Android section, whichever platform it was for.
            if (getElementPath().endsWith("config/executables/package")) {
                mInAndroidExecutableSection = false;
            }

            // For Android section read the download URLs
            else if (mInAndroidExecutableSection) {
                if (getElementPath().endsWith("config/executables/package/downloadurl")) {
                    final String value = getElementValue().toString().trim();
                    if (!TextUtils.isEmpty(value)) {
                        mBuilder.setDownloadAppUrl(value);
                    }
                } else if (getElementPath().endsWith("config/executables/package/downloadmarketurl")) {
                    final String value = getElementValue().toString().trim();
                    if (!TextUtils.isEmpty(value)) {
                        mBuilder.setDownloadAppMarketUrl(value);
                    }
                } else if (getElementPath().endsWith("config/executables/package/forgotpwdurl")) {
                    final String value = getElementValue().toString().trim();
                    if (!TextUtils.isEmpty(value)) {
                        mBuilder.setForgotPasswordUrl(value);
                    }
                }
            }

            // drop into the voip section for gateways and sbc urls
            else if (getElementPath().endsWith("config/voip/gw")) {
                // Each gw element adds one gateway in document order, so the first valid one
                // becomes getFirstGateway; invalid strings are skipped here before the builder's
                // own check.
                gateway = GatewayUrl.parseString(getElementValue().toString().trim());
                if (gateway.isValid()) {
                    mBuilder.addGateway(gateway);
                }
            } else if (getElementPath().endsWith("config/voip/baseURL")) {
                final String value = getElementValue().toString().trim();
                if (!TextUtils.isEmpty(value)) {
                    mBuilder.addSbcUrl(value);
                }
            }

            // drop into the supportmodule section for URLs
            else if (getElementPath().endsWith("config/supportmodules/ws")) {
                final String value = getElementValue().toString().trim();
                if (!TextUtils.isEmpty(value)) {
                    mBuilder.setApiUrl(value);
                }
            } else if (getElementPath().endsWith("config/supportmodules/fcc1")) {
                final String value = getElementValue().toString().trim();
                if (!TextUtils.isEmpty(value)) {
                    mBuilder.setFCCType1SupportModuleUrl(value);
                }
            }
        }

        @Override
        public AbsOTAConfiguration getOTAConfiguration() {
            // Each call builds a new wrapper around the same builder Data, so all results share
            // that state.
            return mBuilder.build();
        }
    }
}
