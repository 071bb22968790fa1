/*
 * Static Android connectivity helpers: a check for an active, connected network, a Wi-Fi
 * disconnect and reconnect done only while Wi-Fi is connected, and a lookup of the device's first
 * non-loopback IP address. Each method stands alone, and the methods share no state beyond the
 * logger.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

@SuppressWarnings("UnusedDeclaration")
public class NetworkUtils {

    private static final Log.Logger LOGGER = new Log.Logger(NetworkUtils.class);

    public static boolean connectedToNetwork(Context context) {
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    public static void wakeupWiFi(Context ctx) {
        NetworkInfo wifiNetInfo;
        wifiNetInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Acts only while Wi-Fi is connected; otherwise it returns without touching the
        // WifiManager.
        if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
            try {
                WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                wifiMgr.disconnect();
                wifiMgr.reconnect();
            } catch (Exception e) {
                // Any failure in the disconnect/reconnect pair is logged and swallowed, so callers
                // never see the exception.
                LOGGER.e("Failed to wake up WiFi", e);
            }
        }
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address in enumeration order wins, so the result may
                    // be IPv4 or IPv6 depending on interface and address order.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Returned when there is no non-loopback address or when the enumeration throws.
        return "";
    }
}
