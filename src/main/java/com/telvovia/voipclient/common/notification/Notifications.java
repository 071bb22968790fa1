/*
 * Shows and cancels three call-status notifications (on call, on hold, call ended) through
 * NotificationManager, and at most one of them is shown at a time. It also records which ones are
 * showing as a bit mask in a SharedPreferences file opened in multi-process mode. Each show method
 * first cancels the other two, then skips posting when its bit is already set and showAgain is
 * false; otherwise it posts the notification, using its flag as the notification id, and sets the
 * bit. The cancel methods clear both the notification and its bit. A separate high-priority
 * receiver can be registered to abort ordered broadcasts for the call notification actions read
 * from manifest metadata.
 */
package com.telvovia.voipclient.common.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telvovia.voipclient.common.R;
import com.telvovia.voipclient.common.config.ManifestMetaData;

public class Notifications
{
    // Flags:
    private static final int NOTIFICATION_ON_CALL = 1;
    /**
     * Each flag is a distinct power of two, so it serves both as a bit in the stored mask and as
     * the id passed to notify and cancel; for example, on call plus held gives mask 3.
     */
    private static final int NOTIFICATION_ON_CALL_HELD = 2;
    private static final int NOTIFICATION_ON_CALL_ENDED = 4;

    /**
     * Name of the SharedPreferences file that holds the mask.
     */
    private static final String PREFS_NAME = "notifications";

    /**
     * Key of the int mask inside that file.
     */
    private static final String PREFS_KEY = "NOTIFICATIONS";

    /** Cancel all currently shown notifications. */
    public static void cancelAllNotifications(@NonNull final Context context)
    {
        cancelOnCallNotification(context);
        cancelOnCallHeldNotification(context);
        cancelOnCallEndedNotification(context);
        // The three cancels already clear their own bits; writing 0 afterwards also drops any
        // other bits that may be stored.
        setNotifications(context, 0);
    }

    /** Shows notification when the user is on a call. */
    public static void showOnCallNotification(
        @NonNull final Context context,
        @NonNull final PendingIntent pi,
        final boolean showAgain
    ) {
        // Ensure no other notification is shown:
        cancelOnCallHeldNotification(context);
        // The other two cancels have cleared their bits, so the mask can now hold only the on-call
        // bit.
        cancelOnCallEndedNotification(context);

        // Check whether this notification was shown already:
        final int notifications = getNotifications(context);
        // With showAgain false, a stored on-call bit makes this a no-op; for example, mask 1
        // returns here, while showAgain true posts again under id 1 and so replaces the existing
        // notification.
        if ((notifications & Notifications.NOTIFICATION_ON_CALL) != 0 && !showAgain) {
            return;
        }else{
            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification data:
            final CharSequence mainText = context.getString(R.string.notification_on_call_title);
            // The shared body text is notification_text with the app name formatted into it.
            final CharSequence subText = context.getString(R.string.notification_text, context.getString(R.string.app_name));

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call)
                .setTicker(mainText)
                .setContentTitle(mainText)
                .setContentText(subText)
                .setContentIntent(pi)
                .setOngoing(true);

            // Show the notification:
            nm.notify(NOTIFICATION_ON_CALL, builder.build());
            // The bit is recorded only after notify has been called.
            addNotification(context, NOTIFICATION_ON_CALL);
        }
    }

    /** Cancels notification shown when the user is on a call. */
    public static void cancelOnCallNotification(@NonNull final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The flag doubles as the notification id, so this removes exactly the on-call
        // notification.
        nm.cancel(NOTIFICATION_ON_CALL);
        removeNotification(context, NOTIFICATION_ON_CALL);
    }

    /** Shows notification when the call is on hold. */
    public static void showOnCallHeldNotification(
        @NonNull final Context context,
        @NonNull final PendingIntent pi,
        final boolean showAgain
    ) {
        // Ensure no other notification is shown:
        cancelOnCallNotification(context);
        cancelOnCallEndedNotification(context);

        // Check whether this notification was shown already:
        final int notifications = getNotifications(context);
        // Same skip rule as the on-call case, applied to the held bit (value 2).
        if ((notifications & Notifications.NOTIFICATION_ON_CALL_HELD) != 0 && !showAgain){
            return;
        }else{
            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification data:
            final CharSequence mainText = context.getString(R.string.notification_on_call_held_title);
            final CharSequence subText = context.getString(R.string.notification_text, context.getString(R.string.app_name));

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call_held)
                .setTicker(mainText)
                .setContentTitle(mainText)
                .setContentText(subText)
                .setContentIntent(pi)
                .setOngoing(true);

            // Show the notification:
            nm.notify(NOTIFICATION_ON_CALL_HELD, builder.build());
            // Mark the held notification as shown so later non-forced calls skip it.
            addNotification(context, NOTIFICATION_ON_CALL_HELD);
        }
    }

    /** Cancels notification shown when the call is on hold. */
    public static void cancelOnCallHeldNotification(@NonNull final Context context){
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ON_CALL_HELD);
        removeNotification(context, NOTIFICATION_ON_CALL_HELD);
    }

    /** Shows a notification when the active call is ended. */
    public static void showOnCallEndedNotification(
        @NonNull final Context context,
        @NonNull final PendingIntent pi,
        final boolean showAgain
    ) {
        // Ensure no other notification is shown:
        cancelOnCallNotification(context);
        cancelOnCallHeldNotification(context);

        // Check whether this notification was shown already:
        final int notifications = getNotifications(context);
        // Same skip rule for the ended bit (value 4).
        if ((notifications & Notifications.NOTIFICATION_ON_CALL_ENDED) != 0 && !showAgain) {
            return;
        }else{
            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification data:
            final CharSequence mainText = context.getString(R.string.notification_on_call_end_title);
            final CharSequence subText = context.getString(R.string.notification_text, context.getString(R.string.app_name));

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call_ended)
                .setTicker(mainText)
                .setContentTitle(mainText)
                .setContentText(subText)
                .setContentIntent(pi)
                .setOngoing(false);

            // Show the notification:
            nm.notify(NOTIFICATION_ON_CALL_ENDED, builder.build());
            addNotification(context, NOTIFICATION_ON_CALL_ENDED);
        }
    }

    /** Cancels a notification when the active call is ended. */
    public static void cancelOnCallEndedNotification(@NonNull final Context context){
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ON_CALL_ENDED);
        removeNotification(context, NOTIFICATION_ON_CALL_ENDED);
    }

    /**
     * Registers a receiver preventing UI notification broadcast to be processed by other UI components.
     *
     * @return {@link BroadcastReceiver} instance that needs to be unregistered when it is no longer needed.
     */
    public static BroadcastReceiver registerDummyNotificationReceiver(final Context context){
        // The three actions come from manifest metadata; any of them may be empty and is then left
        // out of the filter.
        return registerDummyNotificationReceiver(
            context,
            ManifestMetaData.getCallNotificationAction(context),
            ManifestMetaData.getCallOnHoldNotificationAction(context),
            ManifestMetaData.getCallEndedNotificationAction(context)
        );
    }

    private static BroadcastReceiver registerDummyNotificationReceiver(
        final Context context,
        final String notifyCallAction,
        final String notifyCallOnHoldAction,
        final String notifyCallEndedAction
    ){

        final IntentFilter intentFilter = new IntentFilter();

        // Set a very high priority:
        intentFilter.setPriority(999);

        // TextUtils.isEmpty covers both null and "". If all three actions are empty, the filter
        // has no actions and the receiver matches nothing.
        if (!TextUtils.isEmpty(notifyCallAction)){
            intentFilter.addAction(notifyCallAction);
        }

        if (!TextUtils.isEmpty(notifyCallOnHoldAction)){
            intentFilter.addAction(notifyCallOnHoldAction);
        }

        if (!TextUtils.isEmpty(notifyCallEndedAction)){
            intentFilter.addAction(notifyCallEndedAction);
        }

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Aborting stops an ordered broadcast from reaching receivers of lower priority.
                abortBroadcast();
            }
        };

        // Registered on the given context; the caller must later pass the same context and
        // receiver to unregisterDummyNotificationReceiver.
        context.registerReceiver(receiver, intentFilter);

        return receiver;
    }

    /** Unregister broadcast receiver */
    public static void unregisterDummyNotificationReceiver(
        @NonNull final Context context,
        @Nullable final BroadcastReceiver receiver
    ) {
        // A null receiver is tolerated, so callers can pass a field that was never set.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /** Gets the preferences used for notifications. */
    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it, so every process reads the same mask.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static void setNotifications(@NonNull final Context context, final int notifications){
        // apply writes the value asynchronously; reads made later in the same process already see
        // the new value.
        getSharedPreferences(context).edit().putInt(PREFS_KEY, notifications).apply();
    }

    private static int getNotifications(@NonNull final Context context){
        // When nothing has been stored yet, the mask is 0, meaning nothing is shown.
        return getSharedPreferences(context).getInt(PREFS_KEY, 0);
    }

    private static void addNotification(@NonNull final Context context, final int flag){
        // Read-modify-write of the mask; for example, mask 2 with flag 1 gives 3.
        setNotifications(context, getNotifications(context) | flag);
    }

    private static void removeNotification(@NonNull final Context context, final int flag){
        // Clears a single bit; for example, mask 3 with flag 2 gives 3 & ~2 = 1.
        setNotifications(context, getNotifications(context) & (~flag));
    }
}
