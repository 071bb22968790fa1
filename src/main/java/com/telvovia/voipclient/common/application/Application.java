/*
 * Runs one-time app startup: it sets up the build helper, starts the tracker with a flag that is
 * true outside debug mode, and copies two sound resources into a voip_res folder under the app's
 * files directory.
 */
package com.telvovia.voipclient.common.application;

import android.content.Context;

import com.telvovia.voipclient.common.R;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.utils.Build;
import com.telvovia.voipclient.common.utils.ResourcesUtils;

import java.io.File;

public class Application {

    public static void onCreate(Context context) {
        // Init build
        Build.initialize(context);

        // Init tracker
        Tracker.getInstance().initialize(context, !Build.isDebugMode());

        // Copy sounds
        {
            final File destDir = new File(context.getFilesDir(), "voip_res");
            ResourcesUtils.copyResource(context, R.raw.line_mute, new File(destDir, "line_mute.wav"));
            ResourcesUtils.copyResource(context, R.raw.line_unmute, new File(destDir, "line_unmute.wav"));
        }
    }
}
