/*
 * Aborts each ordered broadcast it receives while a static flag is true, and leaves broadcasts
 * alone otherwise; setInterceptMediaButton switches that flag.
 */
package com.telvovia.voipclient.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static, so the setting is shared by every instance in the process; it starts as false.
     */
    private static boolean mInterceptMediaButton = false;

    public MediaButtonReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The isOrderedBroadcast check limits aborting to ordered broadcasts, the only kind that
        // can be aborted.
        if (isOrderedBroadcast() && mInterceptMediaButton) {
            abortBroadcast();
        }
    }

    public static void setInterceptMediaButton(final boolean intercept){
        mInterceptMediaButton = intercept;
    }
}
