package com.telvovia.voipclient.fccdialer;

import com.telvovia.voipclient.fccdialer.common.application.Application;

/** The app's process start: sets up the shared code before any screen or service runs. */
public class FccDialerApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Application.onCreate(this, new FccDialerBuildConfiguration(this));
    }
}
