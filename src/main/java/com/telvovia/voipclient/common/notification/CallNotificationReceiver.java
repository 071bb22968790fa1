package com.telvovia.voipclient.common.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvovia.voipclient.common.config.ManifestMetaData;
import com.telvovia.voipclient.common.service.AbsVoipClientService;

/**
 * Shows the call notifications the VoIP service broadcasts. It is declared below the screens'
 * receiver, which aborts the broadcasts while a screen of the app is in front. A tap on the
 * notification opens the app's launcher activity.
 */
public class CallNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final boolean showAgain = intent.getBooleanExtra(AbsVoipClientService.EXTRA_SHOW_AGAIN, false);
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (action == null || launchIntent == null) {
            return;
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        final PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (action.equals(ManifestMetaData.getCallNotificationAction(context))) {
            Notifications.showOnCallNotification(context, pi, showAgain);
        } else if (action.equals(ManifestMetaData.getCallOnHoldNotificationAction(context))) {
            Notifications.showOnCallHeldNotification(context, pi, showAgain);
        } else if (action.equals(ManifestMetaData.getCallEndedNotificationAction(context))) {
            Notifications.showOnCallEndedNotification(context, pi, showAgain);
        }
    }
}
