/*
 * Contract each tracking backend implements; Tracker forwards activity start/stop and event calls
 * to the one it selected.
 */
package com.telvovia.voipclient.common.tracker;

import android.app.Activity;
import android.content.Context;

public interface TrackerImpl {

    void trackActivityStart(Activity activity);

    void trackActivityStop(Activity activity);

    void trackEvent(Context context, String category, String action, String label);

}
