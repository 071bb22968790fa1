/*
 * A service connector bound to VoipClientService: it builds the launch intent from that service's
 * launch params and passes it, with the listener and handler, to the base connector.
 */
package com.telvovia.voipclient.common.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class VoipServiceConnector extends AbsVoipServiceConnector {

    public VoipServiceConnector(final Context context, Listener listener, final Handler handler) {
        super(context, createIntent(context), listener, handler);
    }

    /**
     * Static because it is called inside the super(...) argument list, before the instance exists.
     */
    private static Intent createIntent(final Context context) {
        return VoipClientService.getLaunchIntent(new VoipClientService.VoipClientServiceLaunchParams(context));
    }
}
