/*
 * Base call screen for the dialer that drives one call through a small state machine: it loads the
 * call configuration, places a SIP call for the call profile, and closes or retries when the call
 * ends. State moves from STATE_INITIALIZING to STATE_CALLING once the configuration arrives, then
 * to STATE_CALL_FAILED or STATE_CALL_DROPPED, after which setState accepts no further change. If a
 * call fails within a minute of the online profile's signup, the activity enters
 * STATE_REGISTERING_ACCOUNT and restarts itself after a delay to redial. A single Handler carries
 * every delayed step and is cleared in onDestroy.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.service.CallData;
import com.telvovia.voipclient.common.service.CallParams;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfigurationFactory;

public abstract class AbsCallActivity extends com.telvovia.voipclient.common.ui.AbsCallActivity {

    /**
     * These values are kept in mState and saved across recreation under KEY_STATE.
     */
    protected static final int STATE_INITIALIZING = 0;
    protected static final int STATE_CALLING = 1;
    protected static final int STATE_CALL_FAILED = 2;
    protected static final int STATE_CALL_DROPPED = 3;
    protected static final int STATE_REGISTERING_ACCOUNT = 4;

    /**
     * All delays and timeouts below are in milliseconds.
     */
    private static final int END_CALL_DELAY = 1000;
    private static final int ACTIVITY_CLOSE_TIMEOUT = 1000;
    private static final int ACCOUNT_SIGNUP_TIMEOUT = 60000;
    private static final int ACCOUNT_SIGNUP_REDIAL_DELAY = 20000;
    private static final int PLAY_BUSY_RINGTONE_TIMEOUT = 5000;

    private static final String KEY_STATE = "KEY_STATE";

    /**
     * Read from saved state or intent extras under "KEY_CALL_PROFILE", then replaced by the
     * profile carried in each call-state update's call data.
     */
    private CallProfile mCallProfile = null;
    private int mState = STATE_INITIALIZING;
    private final Handler mHandler = new Handler();
    /**
     * Starts true, so failCall treats the screen as hidden until onResume first runs.
     */
    private boolean mPaused = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable, so none can finish or restart the activity after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Outside an active call, a paused screen closes after ACTIVITY_CLOSE_TIMEOUT unless
        // onResume cancels the close first.
        if (mState != STATE_CALLING) {
            mHandler.postDelayed(mActivityCloseOnPauseRunnabe, ACTIVITY_CLOSE_TIMEOUT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mHandler.removeCallbacks(mActivityCloseOnPauseRunnabe);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putInt(KEY_STATE, mState);
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        // Saved state takes priority over the launch intent, and the state itself comes only from
        // saved state, so a fresh launch or a redial begins at STATE_INITIALIZING.
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mCallProfile = bundle != null ? (CallProfile) bundle.getSerializable("KEY_CALL_PROFILE") : null;
        mState = savedInstanceState != null ? savedInstanceState.getInt(KEY_STATE, STATE_INITIALIZING) : STATE_INITIALIZING;
    }

    /**
     * Both error callbacks do nothing here; failures are handled through onCallFailed instead.
     */
    @Override
    protected void showVoipError(int error) {}

    @Override
    protected void showError(int error) {}

    protected CallProfile getCallProfile() {
        return mCallProfile;
    }
    protected int getState() {
        return mState;
    }

    protected boolean isCallTerminated() {
        return mState == STATE_CALL_DROPPED || mState == STATE_CALL_FAILED;
    }

    /**
     * The change is ignored once the call has failed or been dropped, and when the state is
     * unchanged, so terminal states are final and controls refresh only on a real change.
     */
    private void setState(int state) {
        if (!isCallTerminated() && mState != state) {
            mState = state;
            updateControls(UPDATE_UI_TYPE_ALL);
        }
    }

    protected Handler getHandler() {
        return mHandler;
    }

    protected boolean isActivityPaused() {
        return mPaused;
    }

    @Override
    protected void onInitialized() {
        // A screen recreated after its call has ended simply closes.
        if (isCallTerminated()) {
            finish();
        } else {
            final int callState = getCallState().getCallState();

            switch (mState) {
                case STATE_INITIALIZING: {
                    // Call state is a bit set; if either the established or the connecting flag is
                    // set, a call already exists and no new one is placed.
                    if ((callState & CallState.CALL_ESTABLISHED) != 0 || (callState & CallState.CALL_CONNECTING) != 0) {
                        //
                        // A call is already in progress
                        //
                        setState(STATE_CALLING);

                    } else {
                        //
                        // Load the call configuration before placing a new call
                        //
                        final String dialInNumber = (BuildConfiguration.Instance.getConfiguration().getClientType() != BuildConfiguration.CLIENT_TYPE_FCCDIALER)
                            ? mCallProfile.getActiveDialInPhoneNumber() : null;

                        // The dial-in number is passed only for client types other than
                        // CLIENT_TYPE_FCCDIALER, and reading it requires a non-null mCallProfile.
                        startLoadVoipCallConfigurationTask(new OTAConfigurationFactory(), dialInNumber);
                        //
                        // Initialize requested call parameters
                        //
                        setCallParams(new CallParams());
                        requestCallParams();
                    }
                } break;

                case STATE_CALLING: {
                    if ((callState & CallState.CALL_ESTABLISHED) != 0 || (callState & CallState.CALL_CONNECTING) != 0) {
                        //
                        // Call is in progress, everything is ok
                        //
                    } else {
                        finish();
                        return;
                    }
                } break;

                case STATE_CALL_FAILED: {
                    finish();
                    return;
                }

                case STATE_CALL_DROPPED: {
                    finish();
                    return;
                }

                case STATE_REGISTERING_ACCOUNT: {
                    // Removing the runnable before posting it keeps only one pending redial when
                    // the screen is re-initialized in this state.
                    mHandler.removeCallbacks(mCallFailedWaitingSignupRunnabe);
                    mHandler.postDelayed(mCallFailedWaitingSignupRunnabe, ACCOUNT_SIGNUP_REDIAL_DELAY);
                } break;
            }

            updateControls(UPDATE_UI_TYPE_ALL);
        }
    }

    @Override
    protected void onVoipEngineReadinessChanged(boolean ready) {
        super.onVoipEngineReadinessChanged(ready);
        if (!ready) {
            // Losing the VoIP engine while calling or while waiting to redial counts as a failed
            // call.
            if (mState == STATE_CALLING || mState == STATE_REGISTERING_ACCOUNT) {
                onCallFailed();
            }
        }
    }

    @Override
    protected void onLoadVoipCallConfigurationTaskFinished(
            AbsOTAConfiguration config, GatewayUrl gatewayUrl, String sbcUrl) {

        super.onLoadVoipCallConfigurationTaskFinished(config, gatewayUrl, sbcUrl);

        // The checks run in order: an ended call closes the screen; a missing config, gateway URL
        // or SBC URL fails the call; a release build that needs an app update shows a toast and
        // fails; otherwise a call is placed only if a profile exists.
        if (isCallTerminated()) {
            finish();

        } else if (config == null || gatewayUrl == null || sbcUrl == null) {
            onCallFailed();

        } else if (BuildConfiguration.Instance.getConfiguration().isRelease() && ((OTAConfiguration) config).isAppUpdateRequired(this)) {
            Toast.makeText(this, R.string.app_update_required_toast, Toast.LENGTH_LONG).show();
            onCallFailed();

        } else if (mCallProfile != null) {
            setState(STATE_CALLING);

            String displayName = null;
            String email = null;
            if (mCallProfile instanceof AbsOnlineCallProfile) {
                final AbsOnlineCallProfile online = (AbsOnlineCallProfile) mCallProfile;
                // An online profile sends its name and email only when its calling privacy is 0;
                // any other value sends null for both.
                displayName = (online.getCallingPrivacy() == 0) ? online.getName() : null;
                email = (online.getCallingPrivacy() == 0) ? online.getEmail() : null;

            } else if (mCallProfile instanceof LocalCallProfile) {
                final LocalCallProfile local = (LocalCallProfile) mCallProfile;
                displayName = local.getDisplayName();
                email = local.getDisplayEmail();

            } else {
                Assert.ASSERT();
            }

            // The audio target is "sip:" followed by the profile's active dial-in SIP URL, built
            // from the gateway URL string.
            final String audioUrl = "sip:" + mCallProfile.getActiveDialinSipUrl(gatewayUrl.toString());
            final boolean callMedia = audioMediaRequiredOnCallStart();

            // The profile travels with the call as its data, so onCallStateChanged can recover it
            // from later updates.
            final CallData callData = new CallData(mCallProfile);
            startCall(audioUrl, sbcUrl, callMedia, displayName, email, callData);
            updateControls(UPDATE_UI_TYPE_ALL);

        } else {
            onCallFailed();
        }
    }

    protected abstract boolean audioMediaRequiredOnCallStart();

    @Override
    protected void onCallStateChanged(CallState callState) {
        final boolean callStarted = isInitialized()
                && (getCallState().getCallState() & CallState.CALL_ESTABLISHED) == 0
                && (callState.getCallState() & CallState.CALL_ESTABLISHED) != 0;
        // With neither call data nor a profile there is nothing to track, so the call fails unless
        // it was already dropped.
        if (callState.getCallData() == null && mCallProfile == null) {
            if (mState != STATE_CALL_DROPPED) {
                onCallFailed();
            }
        } else {
            if (callState.getCallData() != null) {
                mCallProfile = (CallProfile) callState.getCallData().getData();
            }
            super.onCallStateChanged(callState);
            // While calling, if the state read from getCallState() after the base-class handling
            // has neither the established nor the connecting flag, the call is treated as failed.
            if (mState == STATE_CALLING) {
                if ((getCallState().getCallState() & CallState.CALL_ESTABLISHED) == 0
                && (getCallState().getCallState() & CallState.CALL_CONNECTING) == 0) {
                    onCallFailed();
                }
            }
        }
    }

    protected void onCallFailed() {
        // Within the signup window the call ends into STATE_REGISTERING_ACCOUNT and a restart is
        // scheduled after ACCOUNT_SIGNUP_REDIAL_DELAY; otherwise the call fails normally. A
        // failure reported after termination just closes the screen.
        if (!isCallTerminated()) {
            final boolean newAccountSignupActive = isAccountRegistrationActive();
            if (newAccountSignupActive) {
                terminateCall(STATE_REGISTERING_ACCOUNT, mCallFailedWaitingSignupRunnabe, ACCOUNT_SIGNUP_REDIAL_DELAY);
            } else {
                failCall();
            }
        } else {
            finish();
        }
    }

    protected void dropCall() {
        terminateCall(STATE_CALL_DROPPED, mFinishRunnable, END_CALL_DELAY);
    }

    protected void failCall() {
        // A hidden screen closes after END_CALL_DELAY. A visible one plays the busy tone after
        // that delay and closes when the tone stops, about 1000 + 5000 = 6000 ms in all.
        terminateCall(STATE_CALL_FAILED, mPaused ? mFinishRunnable : mCallFailedRunnabe, END_CALL_DELAY);
    }

    /**
     * Sets the new state, stops any pending configuration load, ends the call and, if a runnable
     * is given, schedules it.
     */
    private void terminateCall(int state, Runnable runnable, long runnableDelay) {
        setState(state);
        stopLoadVoipCallConfigurationTask();
        endCall();
        if (runnable != null) {
            mHandler.postDelayed(runnable, runnableDelay);
        }
    }

    protected boolean isAccountRegistrationActive() {
        boolean newAccountSignupActive = false;
        if (getCallProfile() instanceof AbsOnlineCallProfile) {
            final long now = System.currentTimeMillis();
            final AbsOnlineCallProfile onlineProfile = (AbsOnlineCallProfile) getCallProfile();
            // Signup counts as recent when it was 0 to 60000 ms ago: 30000 ms ago gives diff 30000
            // and true, while a signup time in the future gives a negative diff and false.
            // Profiles that are not online always return false.
            final long diff = now - onlineProfile.getSignupTime();
            newAccountSignupActive = diff >= 0 && diff <= ACCOUNT_SIGNUP_TIMEOUT;
        }
        return newAccountSignupActive;
    }

    protected void notifyUserCallFailed() {
        startRingtonePlayer(1);
        // After PLAY_BUSY_RINGTONE_TIMEOUT, mStopRingtoneRunnabe stops the tone and closes the
        // screen.
        mHandler.postDelayed(mStopRingtoneRunnabe, PLAY_BUSY_RINGTONE_TIMEOUT);
    }

    protected final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Restarts the same concrete activity class with the same profile and no transition animation,
     * so the new instance starts at STATE_INITIALIZING and loads the configuration again.
     */
    private final Runnable mCallFailedWaitingSignupRunnabe = new Runnable() {
        @Override
        public void run() {
            //
            // Restart the activity so that it tries to call again
            //
            final Intent intent = new Intent(AbsCallActivity.this, AbsCallActivity.this.getClass());
            intent.putExtra("KEY_CALL_PROFILE", getCallProfile());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }};

    private final Runnable mCallFailedRunnabe = new Runnable() {
        @Override
        public void run() {
            notifyUserCallFailed();
        }};

    private final Runnable mStopRingtoneRunnabe = new Runnable() {
        @Override
        public void run() {
            stopRingtonePlayer();
            finish();
        }};

    private final Runnable mActivityCloseOnPauseRunnabe = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
}
