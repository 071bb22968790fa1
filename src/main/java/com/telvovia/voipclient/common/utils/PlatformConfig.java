/*
 * Answers whether the device has activities for dialing (tel), viewing sms, and the startmeeting
 * and fccscreensharing schemes, and whether the Google Play app itself handles the store's details
 * URL. Each check runs once, through AppUtils.intentHasConsumers or a package manager query. Its
 * result is kept in a static Boolean, so later calls return the cached answer and ignore the
 * Context passed in. resetCache sets all five caches back to null, so the next call of each getter
 * queries again, for example after apps were installed or removed.
 */
package com.telvovia.voipclient.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class PlatformConfig extends Application {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private static final String GOOGLE_PLAY_MARKET_URL = "http://play.google.com/store/apps/details";

    /**
     * null means not yet checked; each getter fills its own field on first call, and resetCache
     * clears them all.
     */
    private static Boolean sCallingAppInstalled = null;
    private static Boolean sSmsAppInstalled = null;
    private static Boolean sStartMeetingAppInstalled = null;
    private static Boolean sFCCScreenSharingAppInstalled = null;
    private static Boolean sGooglePlayAppInstalled = null;

    public static void resetCache() {
        sCallingAppInstalled = null;
        sSmsAppInstalled = null;
        sStartMeetingAppInstalled = null;
        sFCCScreenSharingAppInstalled = null;
        sGooglePlayAppInstalled = null;
    }

    public static boolean isCallingAppInstalled(Context context) {
        if (sCallingAppInstalled == null) {
            // The tel URI carries an empty number, so the intent matches any activity registered
            // for the tel scheme rather than one specific number.
            sCallingAppInstalled = AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "", null)));
        }
        return sCallingAppInstalled.booleanValue();
    }

    public static boolean isSmsAppInstalled(Context context) {
        if (sSmsAppInstalled == null) {
            sSmsAppInstalled = AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null)));
        }
        return sSmsAppInstalled.booleanValue();
    }

    public static boolean isStartMeetingAppInstalled(Context context) {
        if (sStartMeetingAppInstalled == null) {
            sStartMeetingAppInstalled = AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("startmeeting", "", null)));
        }
        return sStartMeetingAppInstalled.booleanValue();
    }

    public static boolean isFCCScreenSharingAppInstalled(Context context) {
        if (sFCCScreenSharingAppInstalled == null) {
            sFCCScreenSharingAppInstalled = AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("fccscreensharing", "", null)));
        }
        return sFCCScreenSharingAppInstalled.booleanValue();
    }

    public static boolean isGooglePlayAppInstalled(Context context) {
        if (sGooglePlayAppInstalled == null) {
            // False is stored before the query, so if the query throws, false stays cached and is
            // returned without retrying on later calls.
            sGooglePlayAppInstalled = Boolean.valueOf(false);

            try {
                final PackageManager packageManager = context.getPackageManager();
                final List<ResolveInfo> consumers = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_MARKET_URL)), PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : consumers) {
                    // Only an activity from the Play package counts; a browser that also resolves
                    // the http URL does not make this true.
                    if (GOOGLE_PLAY_PACKAGE.equals(resolveInfo.activityInfo.packageName)) {
                        sGooglePlayAppInstalled = Boolean.valueOf(true);
                        break;
                    }
                }
            } catch (Exception e) {
                //  Ignore
            }
        }
        return sGooglePlayAppInstalled.booleanValue();
    }
}
