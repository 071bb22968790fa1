/*
 * Acts as a short-lived entry screen: it waits until the VoIP service has reported its full state,
 * sends the user on to the right screen, then finishes. onVoipServiceInitialized is called by the
 * base class once call state, media player state and audio route have all arrived. It tries the
 * call screen first, then the recordings player. Only when neither applies does it decide whether
 * to start the main activity that the subclass supplies. While resumed, the screen holds a
 * notification receiver and clears all notifications.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.notification.Notifications;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.voipcore.VoipClientWrapper;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.preferences.Preferences;
import com.telvovia.voipclient.fccdialer.common.ui.conference.ConfControlCallActivity;

import java.util.List;

public abstract class AbsLaunchActivity extends AbsVoipServiceActivity {

    // Receiver
    private BroadcastReceiver mNotificationReceiver = null;

    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fcc_launch);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Nulling the field means each pause releases
        // only the receiver registered by the resume before it.
        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Create / attach
        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);

        // Cancel all notifications
        Notifications.cancelAllNotifications(this);
    }

    //**********************************************************************************************
    // Voip Service
    //**********************************************************************************************

    @Override
    protected void onVoipServiceInitialized(final CallState callState,
                                            final MediaPlayerState mediaPlayerState,
                                            final int currentAudioRoute,
                                            final int availableAudioRoutes) {

        // The helpers short-circuit: once a call screen starts, the recordings player is not
        // checked. The main activity is considered only when both return false.
        if (!launchCallActivityIfNeeded(callState) && !launchRecordingsPlayerIfNeeded(mediaPlayerState)) {

            // Launch the main activity if needed
            boolean lanchMainActivity = true;
            // Scans running tasks for ones whose base activity belongs to this package. A matching
            // task with two or more activities stops the main activity from starting; one with
            // fewer allows it. If several tasks match, the last in the list decides; with no
            // tasks, the main activity starts.
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1024);
            if (!tasks.isEmpty()) {
                final String appPackageName = getPackageName();
                for (final ActivityManager.RunningTaskInfo task : tasks) {
                    if (TextUtils.equals(appPackageName, task.baseActivity.getPackageName())) {
                        if (task.numActivities < 2) {
                            lanchMainActivity = true;
                        } else {
                            lanchMainActivity = false;
                        }
                    }
                }
            }

            if (lanchMainActivity) {
                final Intent intent = getMainActivityLaunchIntent(this);
                startActivity(intent);
            }
        }

        // Reached on every branch, so this screen never stays behind after routing.
        finish();
    }

    public abstract Intent getMainActivityLaunchIntent(final Context context);

    /**
     * A call counts as active when either the CALL_ESTABLISHED or the CALL_CONNECTING bit is set.
     * Returns true after starting a call screen, so the caller skips its other routes.
     */
    protected boolean launchCallActivityIfNeeded(final CallState callState) {

        // Launch if there are active calls
        if ((callState.getCallState() & CallState.CALL_ESTABLISHED) != 0 ||
                (callState.getCallState() & CallState.CALL_CONNECTING) != 0) {

            final Intent intent = new Intent();

            // For clients other than FCCI, the screen depends first on the last call type in
            // preferences, then on whether the active media mask includes audio. FCCI clients
            // always get the voice call screen.
            if (BuildConfiguration.Instance.getConfiguration().getClientType() != BuildConfiguration.CLIENT_TYPE_FCCI) {

                // If the last call was a conf call
                if (Preferences.getLastCallType(this) == Preferences.CALL_TYPE_CONTROL) {
                    intent.setClass(this, ConfControlCallActivity.class);
                } else {

                    // If the active call contains audio
                    if ((callState.getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
                        intent.setClass(this, VoiceCallActivity.class);
                    } else {
                        intent.setClass(this, ConfControlCallActivity.class);
                    }
                }
            } else {
                intent.setClass(this, VoiceCallActivity.class);
            }

            // The two flags are distinct bits, so adding them equals OR-ing them. An existing call
            // screen is brought forward instead of a new one being stacked, and the zero
            // transitions suppress the animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }

        return false;
    }

    /**
     * Any player state other than STATE_IDLE counts as playback in progress and brings the player
     * forward the same way as the call screen.
     */
    protected boolean launchRecordingsPlayerIfNeeded(final MediaPlayerState mediaPlayerState) {
        if (mediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
            final Intent intent = new Intent(this, RecordingPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

}
