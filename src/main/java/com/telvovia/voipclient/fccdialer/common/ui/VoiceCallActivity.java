/*
 * Runs the audio-only call screen on top of AbsCallActivity. It wires a VoiceCallView's buttons to
 * call actions such as DTMF, drop, mute, hold, audio route, call params and the switch to
 * conference control, and turns call-state and conference events into view refreshes. Refresh
 * requests are ORed into a bitmask and handled by one runnable posted to the activity handler.
 * That runnable either updates only the duration and proximity cheaply or redraws the whole view.
 * Host status starts unknown and is set from attendee role data whose session id matches the call,
 * or assumed for two online profile types.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Groups;
import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.service.ActiveSpeakers;
import com.telvovia.voipclient.common.service.CallParams;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.utils.ActivityUtils;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Hardware;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.voipcore.VoipClientWrapper;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.preferences.Preferences;
import com.telvovia.voipclient.fccdialer.common.ui.conference.ConfControlCallActivity;
import com.telvovia.voipclient.fccdialer.common.ui.view.VoiceCallView;

public class VoiceCallActivity extends AbsCallActivity {
    private final Log.Logger LOGGER = new Log.Logger(VoiceCallActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.voice_call;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the stored last call type is voice whenever
        // this screen was last shown.
        Preferences.setLastCallType(this, Preferences.CALL_TYPE_VOICE);
    }

    @Override
    protected void initUi(final Bundle savedInstanceState) {
        super.initUi(savedInstanceState);
        mVoiceCallView = (VoiceCallView) findViewById(R.id.voice_call_view);
        mProximityView = findViewById(R.id.proximity);
        mVoiceCallView.setup(mVoiceCallViewListener);
        // The view shows the pending state until the first full refresh from the update runnable
        // replaces it.
        mVoiceCallView.setState(VoiceCallView.STATE_PENDING);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Initialization can complete after finish() was called; changing the audio route then is
        // skipped. Tablets start on the speaker, all other devices on the earpiece.
        if (!isFinishing()) {
            setPrimaryAudioRoute(Hardware.isTabletDevice(this) ? AudioRouter.ROUTE_SPEAKER : AudioRouter.ROUTE_EARPIECE);
        }
    }

    /**
     * Full-screen overlay for proximity mode; its visibility is the only record of whether that
     * mode is on, as isProximityViewActivated reads it back.
     */
    private View mProximityView = null;

    @Override
    protected void updateControls(final int updateType) {
        // Bits pile up until the runnable runs. For example, a duration request (4) followed by a
        // proximity request (8) before the next run leaves 12, and both are served in one pass.
        mUpdateControlsType |= updateType;
        // Removing before posting keeps at most one pending run, so bursts of requests cause a
        // single refresh.
        getHandler().removeCallbacks(mUpdateControlsRunnable);
        getHandler().post(mUpdateControlsRunnable);
    }

    private int mUpdateControlsType = 0;
    private final Runnable mUpdateControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpdateControlsType != 0) {
                // Only duration (4) and/or proximity (8) updates requested
                if ((mUpdateControlsType & ~(UPDATE_UI_TYPE_CALL_DURATION | UPDATE_UI_TYPE_PROXIMITY)) == 0) {

                    // Duration-only refreshes touch just the timer text, avoiding a full view
                    // redraw on each tick.
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_CALL_DURATION) != 0) {
                        refreshDuration();
                    }

                    // Without the proximity bit the duration update is all that was asked, so the
                    // bits are cleared and the run ends here.
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_PROXIMITY) == 0) {
                        mUpdateControlsType = 0;
                        return;
                    }

                    final boolean shouldBeActivated = isProximityViewShouldBeActivated();
                    final boolean activated = isProximityViewActivated();
                    // XOR is false when the overlay already matches the wanted state, so nothing
                    // changes; a mismatch falls through to the full proximity and view refresh
                    // below.
                    if (!(shouldBeActivated ^ activated)) {
                        mUpdateControlsType = 0;
                        return;
                    }
                }

                // Reached for any request with bits beyond duration and proximity, or when the
                // overlay must be shown or hidden.
                refreshProximty();

                // While the overlay covers the screen the call view is hidden, so redrawing it is
                // skipped; it is redrawn on a later pass once the overlay is gone.
                if (!isProximityViewActivated()) {
                    refreshVoiceCallView();
                }
            }
            // Cleared on every path, so bits requested during this run are not lost only if they
            // arrive after this line.
            mUpdateControlsType = 0;
        }
    };

    private boolean isProximityViewShouldBeActivated() {
        // Proximity mode needs all four conditions: initialization done, earpiece route, audio
        // among the active media, and a hold state of 0. Even then the overlay only shows when the
        // sensor reports something near.
        final boolean proximtyModeAllowed = isInitialized()
                && (getCurrentAudioRoute() == AudioRouter.ROUTE_EARPIECE)
                && ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0)
                && (getCallState().getHoldState() == 0);
        return (proximtyModeAllowed && isProximityDetected());
    }

    private boolean isProximityViewActivated() {
        return (mProximityView.getVisibility() == View.VISIBLE);
    }

    private void refreshProximty() {
        if (isProximityViewShouldBeActivated()) {
            mProximityView.setVisibility(View.VISIBLE);
            // Full screen goes on and off together with the overlay, so the two never disagree
            // after a refresh.
            ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, true);
        } else {
            mProximityView.setVisibility(View.GONE);
            ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, false);
        }
    }

    private VoiceCallView mVoiceCallView = null;

    private void refreshDuration() {
        mVoiceCallView.setDuration(getCallDuration());
    }

    private void refreshVoiceCallView() {
        // Starts at CALLING, which is also what remains if the default branch asserts on an
        // unlisted state.
        int state = VoiceCallView.STATE_CALLING;
        switch (getState()) {
            case STATE_INITIALIZING:
                state = VoiceCallView.STATE_CALLING;
                break;

            case STATE_CALLING:
                state = VoiceCallView.STATE_CALLING;
                // Within the activity's calling state, the established flag from the call state
                // moves the view to CONNECTED.
                if ((getCallState().getCallState() & CallState.CALL_ESTABLISHED) != 0) {
                    state = VoiceCallView.STATE_CONNECTED;
                }
                break;

            case STATE_CALL_FAILED:
                state = VoiceCallView.STATE_FAILED;
                break;

            case STATE_CALL_DROPPED:
                state = VoiceCallView.STATE_DROPPED;
                break;

            case STATE_REGISTERING_ACCOUNT:
                state = VoiceCallView.STATE_REGISTERING;
                break;

            default:
                Assert.ASSERT();
                break;
        }

        // The PENDING flag overrides whatever the switch chose, even FAILED or DROPPED. Pending
        // with neither established nor connecting shows PENDING; for example
        // PENDING|CALL_CONNECTING shows CALLING.
        if ((getCallState().getCallState() & CallState.PENDING) != 0) {
            if (((getCallState().getCallState() & CallState.CALL_ESTABLISHED) == 0)
                    && ((getCallState().getCallState() & CallState.CALL_CONNECTING) == 0)) {
                state = VoiceCallView.STATE_PENDING;
            } else {
                state = VoiceCallView.STATE_CALLING;
            }
        }

        mVoiceCallView.setState(state);
        mVoiceCallView.setMuteState(getCallState().getMuteState());
        mVoiceCallView.setHoldState(getCallState().getHoldState());
        mVoiceCallView.setAudioRoute(getCurrentAudioRoute());
        mVoiceCallView.setDuration(getCallDuration());
        mVoiceCallView.setDialinNumber(getDialinNumberText());
        // An unknown role (null) is shown as not host.
        mVoiceCallView.setIsHost(mIsHost != null ? mIsHost.booleanValue() : false);
        // Conference control is hidden for the FCCI client type, when there is no call profile, or
        // for the Type1 online profile.
        mVoiceCallView.setConferenceControlEnabled(BuildConfiguration.Instance.getConfiguration().getClientType() != BuildConfiguration.CLIENT_TYPE_FCCI
                && getCallProfile() != null && !(getCallProfile() instanceof OnlineCallProfileFCCType1));
        // An empty CallParams stands in when none is set, so the view never receives null here.
        mVoiceCallView.setCallParams(getCallParams() != null ? getCallParams() : new CallParams());
        mVoiceCallView.refresh(true);
    }

    private String getDialinNumberText() {
        // Stays empty when there is no call profile.
        String dialinNumber = "";
        if (getCallProfile() instanceof OnlineCallProfileFCCType1) {
            final OnlineCallProfileFCCType1 callProfile = (OnlineCallProfileFCCType1) getCallProfile();
            // Type1 and Type3 show "number / access code / pin"; the local profile below has no
            // pin and shows the guest access code instead.
            dialinNumber = callProfile.getActiveDisplayDialInPhoneNumber() + " / " + callProfile.getAccessCode() + " / " + callProfile.getPin();
        } else if (getCallProfile() instanceof OnlineCallProfileFCCType3) {
            final OnlineCallProfileFCCType3 callProfile = (OnlineCallProfileFCCType3) getCallProfile();
            dialinNumber = callProfile.getActiveDisplayDialInPhoneNumber() + " / " + callProfile.getAccessCode() + " / " + callProfile.getPin();
        } else if (getCallProfile() instanceof LocalCallProfile) {
            final LocalCallProfile callProfile = (LocalCallProfile) getCallProfile();
            dialinNumber = callProfile.getActiveDisplayDialInPhoneNumber() + " / " + callProfile.getGuestAccessCode();
        } else if (getCallProfile() != null) {
            // Any other profile type asserts but still falls back to showing the bare dial-in
            // number.
            Assert.ASSERT();
            dialinNumber = getCallProfile().getActiveDisplayDialInPhoneNumber();
        }

        return dialinNumber;
    }

    @Override
    public void onBackPressed() {
        // Only a terminated call gets normal back handling. Otherwise the home screen is launched
        // and this activity is not finished, so the call keeps running.
        if (isCallTerminated()) {
            super.onBackPressed();
        } else {
            // Keep the call running and go to the home screen
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private final VoiceCallView.Listener mVoiceCallViewListener = new VoiceCallView.Listener() {

        @Override
        public void onDtmfCode(final String dtmfCode) {
            sendDtmf(dtmfCode);
        }

        @Override
        public void onBtnStartVoiceCallClick() {
        }

        @Override
        public void onBtnEndVoiceCallClick() {
            dropCall();
        }

        @Override
        public void onBtnAudioRouteClick() {
            toggleAudioRoute();
        }

        @Override
        public void onBtnMuteClick() {
            // Toggles the mute: a current state of 0 requests mute, any other value requests
            // unmute. The hold button below works the same way.
            muteCall(getCallState().getMuteState() == 0);
        }

        @Override
        public void onBtnHoldClick() {
            holdCall(getCallState().getHoldState() == 0);
        }

        @Override
        public void onBtnCtrlClick() {
            // This screen finishes before conference control is launched; if the launch throws,
            // the error is only logged and this activity still closes.
            finish();
            try {
                final Intent intent = new Intent(VoiceCallActivity.this, ConfControlCallActivity.class);
                startActivity(intent);
            } catch (final Exception e) {
                LOGGER.e("Failed to start conference call activity", e);
            }
        }

        @Override
        public void onCallParamsChanged(final CallParams callParams) {
            // Stores the new params first, then requests them, so the request works from the
            // updated values.
            setCallParams(callParams);
            requestCallParams();
        }
    };

    @Override
    protected ConferenceEventsHandler getConferenceEventsHandler() {
        return mConferenceEventsHandler;
    }

    /**
     * Null means the role is not yet known, which differs from false: it lets the first role
     * learned always trigger a refresh, and lets onCallStateChanged fill in a default only once.
     */
    private Boolean mIsHost = null;
    private final ConferenceEventsHandler mConferenceEventsHandler = new ConferenceEventsHandler() {

        @Override
        public void onConferenceCreated(final Conference conference) {
        }

        @Override
        public void onConferenceUpdated(final Conference conference) {
        }

        @Override
        public void onAttendeesUpdateStarted() {
        }

        @Override
        public void onAttendeesUpdate(final Attendees attendees) {
            // Looks up this call's own attendee by session id; a null result is ignored in
            // parseAttendeeRole.
            parseAttendeeRole(attendees.findAttendee(getCallState().getSessionId()));
        }

        @Override
        public void onAttendeesUpdateFinished() {
        }

        @Override
        public void onAttendeeAdded(final Attendee attendee) {
            parseAttendeeRole(attendee);
        }

        @Override
        public void onAttendeeRemoved(final Attendee attendee) {
        }

        @Override
        public void onAttendeeUpdated(final Attendee attendee) {
            parseAttendeeRole(attendee);
        }

        @Override
        public void onGroupsUpdated(final Groups groups) {
        }

        @Override
        public void onServerTimeShiftChanged(final long shift) {
        }

        @Override
        public void onActiveSpeakersUpdate(final ActiveSpeakers activeSpeakers) {
        }

        private void parseAttendeeRole(final Attendee attendee) {
            if (attendee != null) {
                // Events for other attendees are ignored; only the entry matching this call's
                // session id sets the host flag.
                if (attendee.getAttendeeData().mSessionId == getCallState().getSessionId()) {
                    // A role type of 1 is treated as host; any other value as not host.
                    final boolean isHost = (attendee.getAttendeeData().mRoleType == 1);
                    // Refresh only when the role is first learned or changes; UPDATE_UI_TYPE_ALL sets
                    // every update bit, forcing a full refresh.
                    if ((mIsHost == null) || (mIsHost.booleanValue() != isHost)) {
                        mIsHost = isHost;
                        updateControls(UPDATE_UI_TYPE_ALL);
                    }
                }
            }
        }
    };

    @Override
    protected boolean audioMediaRequiredOnCallStart() {
        // Since this returns true, the addMedia step in onCallStateChanged is skipped unless a
        // subclass overrides this.
        return true;
    }

    @Override
    protected void onCallStateChanged(final CallState state) {
        // Old flags are read before super.onCallStateChanged, which may replace the stored state,
        // so the comparisons below see a before and after.
        final boolean oldCallStateActive = ((getCallState().getCallState() & CallState.CALL_ESTABLISHED) != 0);
        final boolean newCallStateActive = ((state.getCallState() & CallState.CALL_ESTABLISHED) != 0);

        final boolean oldActiveMediaHasAudio = ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0);
        final boolean newActiveMediaHasAudio = ((state.getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0);

        super.onCallStateChanged(state);

        // Losing audio from the active media of a call that had it is handled as a call failure,
        // and the other checks are skipped.
        if (oldActiveMediaHasAudio && !newActiveMediaHasAudio) {
            onCallFailed();
        } else {
            if (!oldCallStateActive && newCallStateActive) {
                if (!audioMediaRequiredOnCallStart()) {
                    addMedia(VoipClientWrapper.MEDIA_TYPE_AUDIO);
                }
            }

            // A host default is set only while the role is still unknown. Online Type1 and Type3
            // profiles are assumed to be host; any other online profile asserts and leaves the
            // role unknown.
            if ((mIsHost == null) && (getCallProfile() instanceof AbsOnlineCallProfile)) {
                if ((getCallProfile() instanceof OnlineCallProfileFCCType1) || (getCallProfile() instanceof OnlineCallProfileFCCType3)) {
                    mIsHost = true;
                    updateControls(UPDATE_UI_TYPE_ALL);
                } else {
                    Assert.ASSERT();
                }
            }
        }
    }
}
