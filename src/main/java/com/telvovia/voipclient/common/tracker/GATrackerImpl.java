/*
 * Tracker implementation chosen for the Google Analytics setting; the constructor ignores its
 * context and each tracking method only calls Assert.ASSERT(), sending nothing.
 */
package com.telvovia.voipclient.common.tracker;

import android.app.Activity;
import android.content.Context;

import com.telvovia.voipclient.common.utils.Assert;

public class GATrackerImpl implements TrackerImpl {

    public GATrackerImpl(Context context) {
    }

    @Override
    public void trackActivityStart(Activity activity) {
        Assert.ASSERT();
    }

    @Override
    public void trackActivityStop(Activity activity) {
        Assert.ASSERT();
    }

    @Override
    public void trackEvent(Context context, String category, String action, String label) {
        Assert.ASSERT();
    }
}
