package com.telvovia.voipclient.common.tracker;

import android.app.Activity;
import android.content.Context;

import com.telvovia.voipclient.common.config.ManifestMetaData;
import com.telvovia.voipclient.common.utils.Assert;

//
// The class represents the following trackers API: Google Analytics and Flurry.
//
// Flurry uses onStartSession()/onEndSession() API what requires at least Activity context.
// Application context can't be used.
//
// When you call Tracker.getInstance().trackEvent() with a non-Application context
// while no session is started, the Flurry tracker starts/stops a session by itself.
//
public class Tracker {
    private static final String TACKER_GOOGLE_ANALYTICS         = "ga";
    private static final String TACKER_FLURRY                   = "flurry";

    /**
     * Eagerly created singleton. Nothing is tracked until initialize has chosen a backend and
     * enabled tracking.
     */
    private static final Tracker TRACKER = new Tracker();

    private TrackerImpl mTrackerImpl = null;
    private boolean mEnabled = false;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return TRACKER;
    }

    public void initialize(Context context, boolean enabled) {
        // A second call or a null context is asserted and ignored, which keeps the first backend.
        if (Assert.ASSERT(mTrackerImpl == null && context != null)) {
            final String trackerApi = ManifestMetaData.getTrackerApi(context);
            if (TACKER_GOOGLE_ANALYTICS.equalsIgnoreCase(trackerApi)) {
                mTrackerImpl = new GATrackerImpl(context);
            } else if (TACKER_FLURRY.equalsIgnoreCase(trackerApi)) {
                mTrackerImpl = new FlurryTrackerImpl(context);
            } else if (trackerApi != null) {
                Assert.ASSERT();
            }
            mEnabled = enabled;
        }
    }

    //
    //
    // Activity tracking
    //
    //

    public void trackActivityStart(Activity activity) {
        // Calls are dropped when there is no backend or tracking is disabled.
        if (mTrackerImpl != null && mEnabled) {
            mTrackerImpl.trackActivityStart(activity);
        }
    }

    public void trackActivityStop(Activity activity) {
        if (mTrackerImpl != null && mEnabled) {
            mTrackerImpl.trackActivityStop(activity);
        }
    }


    //
    //
    // Event tracking
    //
    //

    public void trackEvent(Context context, String category, String action) {
        // An empty label means the Flurry backend sends no label parameter.
        trackEvent(context, category, action, "");
    }

    public void trackEvent(Context context, String category, String action, String label) {
        if (mTrackerImpl != null && mEnabled) {
            mTrackerImpl.trackEvent(context, category, action, label);
        }
    }
}
