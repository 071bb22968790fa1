/*
 * Sends tracker calls to the Flurry analytics SDK. The constructor looks up the API key string
 * resource by name and initializes Flurry only when it is found, and every later call does nothing
 * unless that succeeded. Activity start and stop open and close sessions only below Ice Cream
 * Sandwich. trackEvent opens a short session around the event itself when none is open and it was
 * given a non-application context.
 */
package com.telvovia.voipclient.common.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.Version;

import java.util.HashMap;
import java.util.Map;

public class FlurryTrackerImpl implements TrackerImpl {
    private static final Log.Logger LOGGER = new Log.Logger(FlurryTrackerImpl.class);
    private static final String API_KEY_RES_ID = "flurry_trackingId";

    private boolean mIsInitialized = false;
    private boolean mSessionStarted = false;

    public FlurryTrackerImpl(Context context) {
        // getIdentifier returns 0 when the package has no string resource with this name; Flurry
        // then stays uninitialized.
        final int apiKeyResId = context.getResources().getIdentifier(
                API_KEY_RES_ID, "string", context.getPackageName());
        if (apiKeyResId != 0) {
            final String apiKey = context.getString(apiKeyResId);
            if (apiKey != null) {
                FlurryAgent.setCaptureUncaughtExceptions(true);
                FlurryAgent.setVersionName(Version.getVersionName(context));
                FlurryAgent.init(context, apiKey);
                mIsInitialized = true;
            }
        } else {
            Assert.ASSERT();
        }
    }

    @Override
    public void trackActivityStart(Activity activity) {
        try {
            // SDK exceptions are logged and swallowed so a tracking failure does not propagate
            // into the activity lifecycle call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) startSession(activity);
        } catch (Exception e) {
            LOGGER.e("Failed to track event", e);
        }
    }

    private void startSession(Context context) {
        if (mIsInitialized) {
            FlurryAgent.onStartSession(context);
            // mSessionStarted records an open session so trackEvent can tell whether it has to
            // open one itself.
            mSessionStarted = true;
        }
    }

    @Override
    public void trackActivityStop(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) stopSession(activity);
        } catch (Exception e) {
            LOGGER.e("Failed to track event", e);
        }
    }

    private void stopSession(Context context) {
        if (mIsInitialized) {
            FlurryAgent.onEndSession(context);
            mSessionStarted = false;
        }
    }

    @Override
    public void trackEvent(Context context, String category, String action, String label) {
        try {
            final boolean emulateSession;
            if (mSessionStarted) {
                emulateSession = false;
            } else {
                final Context applicationContext = context.getApplicationContext();
                // A session is emulated only when none is open and the context differs from its
                // application context. For example, a call from an activity with no session gives
                // true, and a call with the application context gives false.
                emulateSession = (context != applicationContext);
            }

            if (mIsInitialized) {
                final Map<String, String> params;
                // An empty or null label sends the event without parameters; otherwise the label
                // goes in a one-entry map. The category argument is not sent to Flurry.
                if (TextUtils.isEmpty(label)) {
                    params = null;
                } else {
                    params = new HashMap<>();
                    params.put("label", label);
                }

                if (emulateSession) {
                    startSession(context);
                }
                try {
                    if (params != null) {
                        FlurryAgent.logEvent(action, params);
                    } else {
                        FlurryAgent.logEvent(action);
                    }
                } finally {
                    if (emulateSession) {
                        stopSession(context);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.e("Failed to track event", e);
        }
    }
}
