/*
 * Holds the over-the-air settings fetched for the dialer: a package version and force flag,
 * ordered lists of gateways and SBC URLs, and several service URLs. A Builder fills one private
 * Data object field by field, and build wraps that object; the configuration has no setters and
 * only reads from Data afterwards. The copy constructor and duplicate copy Data into new lists, so
 * the copy no longer shares Data with the source or a builder. isAppUpdateRequired reads the
 * global BuildConfiguration, so that must be assigned first.
 */
package com.telvovia.voipclient.fccdialer.common.config;

import android.content.Context;

import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.BaseOTAConfiguration;
import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Version;

import java.io.Serializable;
import java.util.ArrayList;

public class OTAConfiguration extends AbsOTAConfiguration implements BaseOTAConfiguration {
    private static final long serialVersionUID = -8730109092412513048L;

    /**
     * Set by build from the builder's Data; every getter reads straight from it.
     */
    private final Data mData;

    private OTAConfiguration(final Data data) {
        mData = data;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public OTAConfiguration(final OTAConfiguration other) {
        // Copies field by field into fresh lists, while the GatewayUrl objects and strings inside
        // are shared with the source.
        mData = other.mData != null ? new Data(other.mData) : null;
    }

    public OTAConfiguration duplicate() {
        return new OTAConfiguration(this);
    }

    public String getVersion() {
        return mData.mVersion;
    }

    @Override
    public GatewayUrl[] getGateways() {
        // Returns a new array on each call, in the order gateways were added, so changing it does
        // not touch the stored list.
        return mData.mGateways.toArray(new GatewayUrl[mData.mGateways.size()]);
    }

    public GatewayUrl getFirstGateway() {
        // First gateway in insertion order, or null when none were added; isValid depends on this.
        return mData.mGateways.size() > 0 ? mData.mGateways.get(0) : null;
    }

    @Override
    public String[] getSbcUrls() {
        return mData.mSbcUrls.toArray(new String[mData.mSbcUrls.size()]);
    }

    public String getFirstSbcUrl() {
        return mData.mSbcUrls.size() > 0 ? mData.mSbcUrls.get(0) : null;
    }

    public boolean getForceUpdate() {
        return mData.mForceUpdate;
    }

    @Override
    public String getApiUrl() {
        return mData.mApiUrl;
    }

    public String getFCCType1SupportModuleUrl() {
        return mData.mFCCType1SupportModuleUrl;
    }

    public String getDownloadAppUrl() {
        return mData.mDownloadAppUrl;
    }

    public String getDownloadAppMarketUrl() {
        return mData.mDownloadAppMarketUrl;
    }

    public String getForgotPasswordUrl() {
        return mData.mForgotPasswordUrl;
    }

    public boolean isAppUpdateRequired(final Context context) {
        // Only release builds check, so debug builds always report that no update is needed.
        if (BuildConfiguration.Instance.getConfiguration().isRelease()) {
            // Forced updates compare with a finer version precision
            int precision = mData.mForceUpdate ? 3 : 2;
            // Compares the installed app's version name with the configured version; an update is
            // required when the installed one is not up to date at that precision.
            return !Version.isVersionUpToDate(Version.getVersionName(context), mData.mVersion, precision);
        }
        return false;
    }

    public boolean isValid() {
        // Requires a valid first gateway, a first SBC URL, and the API, download, market and
        // forgot-password URLs; the version, force flag and FCC type 1 module URL are not checked.
        // For example, a feed that has everything except forgotpwdurl gives false.
        return ((getFirstGateway() != null) && getFirstGateway().isValid()) && (getFirstSbcUrl() != null) &&
                (mData.mApiUrl != null) &&
                (mData.mDownloadAppUrl != null) &&
                (mData.mDownloadAppMarketUrl != null) &&
                (mData.mForgotPasswordUrl != null);
    }

    /////
    // Builder
    /////

    public static class Builder {
        /**
         * The same Data that build later hands over; every setter writes into it directly.
         */
        private final Data mData;

        public Builder() {
            mData = new Data();
        }

        public Builder setVersion(final String version) {
            mData.mVersion = version;
            return this;
        }

        public Builder addGateway(final GatewayUrl gateway) {
            // Null or invalid gateways are not added; a gateway is added only when Assert.ASSERT
            // returns true for this check.
            if (Assert.ASSERT((gateway != null) && gateway.isValid())) {
                mData.mGateways.add(gateway);
            }
            return this;
        }

        public Builder removeAllGateways() {
            mData.mGateways.clear();
            return this;
        }

        public Builder addSbcUrl(final String sbcUrl) {
            if (Assert.ASSERT(sbcUrl != null)) {
                mData.mSbcUrls.add(sbcUrl);
            }
            return this;
        }

        public Builder removeAllSbcUrls() {
            mData.mSbcUrls.clear();
            return this;
        }

        /**
         * Returns nothing, unlike setVersion and the list methods, so this setter cannot be
         * chained.
         */
        public void setForceUpdate(final boolean value) {
            mData.mForceUpdate = value;
        }

        public void setApiUrl(final String url) {
            mData.mApiUrl = url;
        }

        public Builder setFCCType1SupportModuleUrl(final String url) {
            mData.mFCCType1SupportModuleUrl = url;
            return this;
        }

        public void setDownloadAppUrl(final String url) {
            mData.mDownloadAppUrl = url;
        }

        public void setDownloadAppMarketUrl(final String url) {
            mData.mDownloadAppMarketUrl = url;
        }

        public void setForgotPasswordUrl(final String url) {
            mData.mForgotPasswordUrl = url;
        }

        public OTAConfiguration build() {
            // Wraps this builder's Data without copying, so setter calls made after build also
            // show through the returned configuration; duplicate gives an independent copy.
            return new OTAConfiguration(mData);
        }
    }

    /////
    // Data
    /////

    private static class Data implements Serializable {
        private static final long serialVersionUID = -8023333810211814214L;
        /**
         * Stays "0" until setVersion is called.
         */
        private String mVersion = "0";
        private final ArrayList<GatewayUrl> mGateways = new ArrayList<>();
        private final ArrayList<String> mSbcUrls = new ArrayList<>();
        private boolean mForceUpdate = false;
        private String mApiUrl = null;
        private String mFCCType1SupportModuleUrl = null;
        private String mDownloadAppUrl = null;
        private String mDownloadAppMarketUrl = null;
        private String mForgotPasswordUrl = null;

        public Data() {
        }

        public Data(final Data other) {
            mVersion = other.mVersion;
            mForceUpdate = other.mForceUpdate;
            mApiUrl = other.mApiUrl;
            mFCCType1SupportModuleUrl = other.mFCCType1SupportModuleUrl;
            mDownloadAppUrl = other.mDownloadAppUrl;
            mDownloadAppMarketUrl = other.mDownloadAppMarketUrl;
            mForgotPasswordUrl = other.mForgotPasswordUrl;
            for (final GatewayUrl gateway : other.mGateways) {
                mGateways.add(gateway);
            }
            for (final String sbcUrl : other.mSbcUrls) {
                mSbcUrls.add(sbcUrl);
            }
        }
    }
}
