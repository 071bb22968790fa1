package com.telvovia.voipclient.fccdialer;

import android.content.Context;
import android.content.Intent;

import com.telvovia.voipclient.fccdialer.common.ui.AbsLaunchActivity;

/** The app's launcher screen: waits for the VoIP service, then opens Main (or the active call). */
public class LaunchActivity extends AbsLaunchActivity {

    @Override
    public Intent getMainActivityLaunchIntent(final Context context) {
        return new Intent(context, MainActivity.class);
    }
}
