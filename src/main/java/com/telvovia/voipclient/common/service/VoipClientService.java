/*
 * A VoIP client service variant whose launchLogsService returns false, so it reports that the logs
 * service should not be launched; it supplies its own class to the base launch params and to the
 * base stop helper.
 */
package com.telvovia.voipclient.common.service;

import android.content.Context;

public class VoipClientService extends AbsVoipClientService {

    public static class VoipClientServiceLaunchParams extends AbsVoipClientService.LaunchParams {

        public VoipClientServiceLaunchParams(Context context) {
            super(context, VoipClientService.class);
        }
    }

    @Override
    protected boolean launchLogsService() {
        return false;
    }

    public static void stopService(Context context) {
        stopService(context, VoipClientService.class);
    }

}
