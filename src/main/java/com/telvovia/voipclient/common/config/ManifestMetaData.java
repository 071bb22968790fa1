/*
 * Reads four string settings from the application's manifest meta-data, each getter passing its
 * own fixed key to the same lookup.
 */
package com.telvovia.voipclient.common.config;

import android.content.Context;

import com.telvovia.voipclient.common.utils.Build;

/**
 * Values the application's manifest gives as meta-data. A missing key gives null.
 */
public class ManifestMetaData {
    /**
     * Keys as they must appear in the manifest's meta-data names; changing one here needs the same
     * change in the manifest.
     */
    private static final String TRACKER_API = "tracker_api";
    private static final String CALL_NOTIFICATION_ACTION = "call_notification_action";
    private static final String CALL_ON_HOLD_NOTIFICATION_ACTION = "call_on_hold_notification_action";
    private static final String CALL_ENDED_NOTIFICATION_ACTION = "call_ended_notification_action";

    /**
     * Nothing is kept here, so each call repeats the lookup.
     */
    public static String getTrackerApi(Context context) {
        return Build.readMetaDataFromManifest(context, TRACKER_API);
    }

    public static String getCallNotificationAction(Context context) {
        return Build.readMetaDataFromManifest(context, CALL_NOTIFICATION_ACTION);
    }

    public static String getCallOnHoldNotificationAction(Context context) {
        return Build.readMetaDataFromManifest(context, CALL_ON_HOLD_NOTIFICATION_ACTION);
    }

    public static String getCallEndedNotificationAction(Context context) {
        return Build.readMetaDataFromManifest(context, CALL_ENDED_NOTIFICATION_ACTION);
    }
}
