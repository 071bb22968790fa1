/*
 * Handles the install referrer broadcast. It logs the intent and reads the "referrer" extra as a
 * URL query string. When that string has a utm_source parameter, its value goes to
 * handleReferralSource, which by default records a tracker event and which subclasses can
 * override.
 */
package com.telvovia.voipclient.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.utils.Log;

/**
 * Receives the install referrer broadcast and tracks the referral source.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Install referrer url: " + intent.toUri(0));

        final String params = intent.getStringExtra("referrer");

        if (params != null) {

            Log.d("Install referrer params: " + params);

            // Prefixing "dummyhost?" lets Uri treat the extra as a query string; for example,
            // "utm_source=a&utm_medium=b" yields source "a".
            final String source = Uri.parse("dummyhost" + "?" + params).getQueryParameter("utm_source");

            if (source != null) {
                Log.d("Install referrer source: " + source);
                handleReferralSource(context, source);
            }
        }
    }

    protected void handleReferralSource(@NonNull final Context context, final String source) {
        // For source "a", the event label is "Install::Referrer::a".
        Tracker.getInstance().trackEvent(context, "Install", "Install::Referrer::" + source);
    }
}
