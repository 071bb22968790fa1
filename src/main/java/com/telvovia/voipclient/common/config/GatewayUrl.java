package com.telvovia.voipclient.common.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A SIP gateway given as "host" or "host:port", optionally with a "sip:" scheme. After
 * resolveHost() the resolved address stands in for the host name in toString().
 */
public class GatewayUrl implements Serializable {
    private static final long serialVersionUID = -2571305958254125337L;

    private static final String SIP_SCHEME = "sip:";

    private String mHost = null;
    private int mPort = -1;
    private String mResolvedAddress = null;

    private GatewayUrl() {
    }

    /**
     * Never returns null: input that is not "host[:port]" gives an instance that is not valid.
     */
    public static GatewayUrl parseString(String value) {
        final GatewayUrl gateway = new GatewayUrl();
        if (value != null) {
            value = value.trim();
            if (value.regionMatches(true, 0, SIP_SCHEME, 0, SIP_SCHEME.length())) {
                value = value.substring(SIP_SCHEME.length());
            }
            final int colonIndex = value.lastIndexOf(':');
            if (colonIndex == -1) {
                gateway.mHost = value;
            } else {
                gateway.mHost = value.substring(0, colonIndex);
                try {
                    gateway.mPort = Integer.parseInt(value.substring(colonIndex + 1));
                } catch (NumberFormatException e) {
                    gateway.mPort = 0;
                }
            }
        }
        return gateway;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mHost) && (mPort == -1 || (mPort > 0 && mPort <= 65535));
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Resolves the host name on the calling thread. Throws when the name can't be resolved.
     */
    public void resolveHost(Context context) throws Exception {
        mResolvedAddress = InetAddress.getByName(mHost).getHostAddress();
    }

    @Override
    public String toString() {
        final String host = mResolvedAddress != null ? mResolvedAddress : mHost;
        return mPort != -1 ? host + ":" + mPort : host;
    }
}
