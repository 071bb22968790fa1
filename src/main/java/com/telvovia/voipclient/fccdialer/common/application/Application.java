/*
 * Startup hook that runs the shared client initialisation with the context, then stores the build
 * configuration so later BuildConfiguration.Instance lookups find it.
 */
package com.telvovia.voipclient.fccdialer.common.application;

import android.content.Context;

import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;

public class Application {
    public static void onCreate(final Context context, final BuildConfiguration buildConfiguration) {
        com.telvovia.voipclient.common.application.Application.onCreate(context);
        BuildConfiguration.Instance.assign(buildConfiguration);
    }

}
