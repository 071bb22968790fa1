/*
 * Builds the web addresses the client opens: FAQ, terms and privacy pages chosen by the configured
 * client type, and country flag images placed under the API prefix of the release or debug host.
 * Every method reads the shared BuildConfiguration at each call, so results follow the current
 * configuration, and no state is kept here.
 */
package com.telvovia.voipclient.fccdialer.common.serverapi;

import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;

import java.net.URLEncoder;

public class ServerApi {

    private static final String URL_FCC = "http://www.host-one.example/";
    private static final String URL_FCC_DEBUG = "http://qa-www.host-one.example/";
    private static final String API_URL_PREFIX_DEBUG = "fccidialer/";
    private static final String API_URL_PREFIX = "fccidialer/";

    private static final String FCC_FAQ_URL = "http://www.host-one.example/faq.asp";
    private static final String FCC_TERMS_URL = "http://www.host-one.example/tos.htm";
    private static final String FCC_PRIVACY_URL = "http://www.host-one.example/privacy-policy.asp";

    private static final String FCCI_FAQ_URL = "http://www.host-one.example/fcci/faq.aspx?lang=%s";
    private static final String FCCI_TERMS_URL = "http://www.host-one.example/tos.htm";
    private static final String FCCI_PRIVACY_URL = "http://www.host-one.example/privacy-policy.asp";

    private static final String FCCHD_FAQ_URL = "http://www.host-two.example/faqs";
    private static final String FCCHD_TERMS_URL = "http://www.host-two.example/terms-and-conditions";
    private static final String FCCHD_PRIVACY_URL = "http://www.host-two.example/privacy-policy";

    private static final String FCCDIALER_FAQ_URL = "http://www.host-one.example/faq";
    private static final String FCCDIALER_TERMS_URL = "http://www.host-one.example/tos.htm";
    private static final String FCCDIALER_PRIVACY_URL = "http://www.host-one.example/privacy-policy";

    private static final String ROUND_FLAGS_URL = "flags/R128/%s.png";
    private static final String WAVE_FLAGS_URL = "flags/R128/%s.png";

    /**
     * Release builds get the production base and all other builds get the QA base; both end with
     * '/', so callers can append relative paths directly.
     */
    public static String getFccUrl() {
        if (BuildConfiguration.Instance.getConfiguration().isRelease()) {
            return URL_FCC;
        } else {
            return URL_FCC_DEBUG;
        }
    }

    /**
     * Joins the host from getFccUrl with the path prefix for the same build kind, giving the base
     * plus "fccidialer/"; both end with '/', so flag paths follow without a separator.
     */
    private static String getApiUrlPrefix() {
        String prefix = getFccUrl();
        if (BuildConfiguration.Instance.getConfiguration().isRelease()) {
            prefix += API_URL_PREFIX;
        } else {
            prefix += API_URL_PREFIX_DEBUG;
        }
        return prefix;
    }

    /**
     * Only the FCCI client type uses lang, URL-encoded into the %s slot, so "pt BR" becomes
     * lang=pt+BR; FCCHD and FCCDIALER return fixed pages and ignore lang, and any other type falls
     * back to the FCC page.
     */
    public static String getFaqUrl(final String lang) {
        final int clientType = BuildConfiguration.Instance.getConfiguration().getClientType();
        String faqUrl;
        switch (clientType) {
            case BuildConfiguration.CLIENT_TYPE_FCCI:
                faqUrl = FCCI_FAQ_URL;
                faqUrl = String.format(faqUrl, encodeParam(lang));
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCHD:
                faqUrl = FCCHD_FAQ_URL;
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCDIALER:
                faqUrl = FCCDIALER_FAQ_URL;
                break;
            default:
                faqUrl = FCC_FAQ_URL;
                break;
        }
        return faqUrl;
    }

    /**
     * Picks the terms page by client type as getFaqUrl does; lang is not used, and unknown types
     * get the FCC page.
     */
    public static String getTermsUrl(final String lang) {
        final int clientType = BuildConfiguration.Instance.getConfiguration().getClientType();
        String termsUrl;
        switch (clientType) {
            case BuildConfiguration.CLIENT_TYPE_FCCI:
                termsUrl = FCCI_TERMS_URL;
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCHD:
                termsUrl = FCCHD_TERMS_URL;
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCDIALER:
                termsUrl = FCCDIALER_TERMS_URL;
                break;
            default:
                termsUrl = FCC_TERMS_URL;
                break;
        }
        return termsUrl;
    }

    /**
     * Same selection for the privacy page; lang is again unused.
     */
    public static String getPrivacyUrl(final String lang) {
        final int clientType = BuildConfiguration.Instance.getConfiguration().getClientType();
        String privacyUrl;
        switch (clientType) {
            case BuildConfiguration.CLIENT_TYPE_FCCI:
                privacyUrl = FCCI_PRIVACY_URL;
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCHD:
                privacyUrl = FCCHD_PRIVACY_URL;
                break;
            case BuildConfiguration.CLIENT_TYPE_FCCDIALER:
                privacyUrl = FCCDIALER_PRIVACY_URL;
                break;
            default:
                privacyUrl = FCC_PRIVACY_URL;
                break;
        }
        return privacyUrl;
    }

    /**
     * A code equal to "bh" in any letter case is replaced by "gcc"; other codes are inserted
     * unencoded and unchanged. So "BH" in a release build yields the API prefix plus
     * flags/R128/gcc.png, and "fr" yields flags/R128/fr.png. A null country fails the check and is
     * formatted as "null".
     */
    public static String getRoundFlagUrl(final String country) {
        String countryCode;
        if ("bh".equalsIgnoreCase(country)) {
            countryCode = "gcc";
        } else {
            countryCode = country;
        }
        return getApiUrlPrefix() + String.format(ROUND_FLAGS_URL, countryCode);
    }

    /**
     * Same mapping and path template as getRoundFlagUrl, so both return the same URL for a given
     * country.
     */
    public static String getWaveFlagUrl(final String country) {
        String countryCode;
        if ("bh".equalsIgnoreCase(country)) {
            countryCode = "gcc";
        } else {
            countryCode = country;
        }
        return getApiUrlPrefix() + String.format(WAVE_FLAGS_URL, countryCode);
    }

    /**
     * Encodes as UTF-8 form data, turning a space into '+' and '&' into %26; if encoding throws,
     * the raw value is returned instead.
     */
    private static String encodeParam(final String param) {
        String result;
        try {
            result = URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            result = param;
        }
        return result;
    }

}
