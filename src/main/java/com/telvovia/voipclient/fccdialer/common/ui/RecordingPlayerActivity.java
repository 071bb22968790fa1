/*
 * Shows the playback screen for a recording that the VoIP service plays, mirroring the service's
 * player state and audio route into the views. Service callbacks copy the state into
 * mMediaPlayerState and mCurrentAudioRoute, then call updateMediaPlayerState(), which either
 * redraws through update() or finishes the activity once the state is idle. Buttons and the seek
 * bar only send commands to the service and never change the local state, so the screen changes
 * when the service reports back. If the service is missing or a call throws, the activity
 * finishes. A proximity listener, registered from onResume to onPause, blanks the screen while
 * audio plays through the earpiece.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.service.AbsVoipServiceConnector;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.utils.ActivityUtils;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.fccdialer.common.R;

public class RecordingPlayerActivity extends AbsVoipServiceActivity {

    /**
     * Milliseconds a seek must have been running, counted from mLastSeekTime, before update()
     * shows the overlay; the check only runs when some event triggers update().
     */
    private final static int SEEK_UI_UPDATE_DELAY = 100;

    /**
     * Local copy of the last state the service reported; read by update() and by the play/pause
     * click handler.
     */
    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();
    /**
     * Last route reported by the service, matched against the AudioRouter constants in update().
     */
    private int mCurrentAudioRoute = 0;

    /**
     * True while the user drags the thumb, so update() leaves the seek bar alone and doesn't snap
     * it back under the finger.
     */
    private boolean mProgressThumbPressed = false;
    /**
     * Remembers whether full screen was turned on, so setFullScreen is called only when the mode
     * actually changes.
     */
    private boolean mFullScreenMode = false;
    /**
     * elapsedRealtime() at the moment the state moved into seeking; set in
     * onMediaPlayerStateUpdated.
     */
    private long mLastSeekTime = 0;

    private SensorManager mSensorManager = null;
    private Sensor mProximitySensor = null;
    /**
     * Last near/far result; only a change in it triggers a redraw.
     */
    private boolean mProximityDetected = false;

    private View mLoadingProgress = null;
    private View mPlaybackProgressGroup = null;
    private View mPlaybackControlGroup = null;
    private SeekBar mPlaybackProgress = null;
    private TextView mTextPlaybackPosition = null;
    private TextView mTextPlaybackDuration = null;
    private View mBtnCancel = null;
    private View mBtnStop = null;
    private ImageView mBtnPlayPause = null;
    private ImageView mBtnAudioRoute = null;
    private View mInaccessibilityOverlay = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Volume keys on this screen adjust the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.fcc_recording_player);

        mLoadingProgress = findViewById(R.id.loding_progress);
        mPlaybackProgressGroup = findViewById(R.id.playback_progress_group);
        mPlaybackControlGroup = findViewById(R.id.playback_controls_group);
        mPlaybackProgress = (SeekBar) findViewById(R.id.playback_progress);
        mTextPlaybackPosition = (TextView) findViewById(R.id.text_playback_position);
        mTextPlaybackDuration = (TextView) findViewById(R.id.text_playback_duration);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnStop = findViewById(R.id.btn_stop);
        mBtnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        mBtnAudioRoute = (ImageView) findViewById(R.id.btn_audio_route);
        mInaccessibilityOverlay = findViewById(R.id.inaccessibility_overlay);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a proximity sensor; onResume checks this before registering.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mPlaybackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mProgressThumbPressed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before the request so later state updates can move the bar again; the
                // progress is in the same units as the duration, because update() sets the max to
                // the duration.
                mProgressThumbPressed = false;
                if (getVoipServiceConnector() != null &&
                        getVoipServiceConnector().getVoipClientService() != null) {
                    try {
                        getVoipServiceConnector()
                                .getVoipClientService().seekMediaPlayer(seekBar.getProgress());
                    } catch (Exception ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        // Cancel is shown only while loading, and Stop only in the control group; both stop the
        // player, and the screen closes when the service then reports the idle state.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoipServiceConnector() != null &&
                        getVoipServiceConnector().getVoipClientService() != null) {
                    try {
                        getVoipServiceConnector().getVoipClientService().stopMediaPlayer();
                    } catch (Exception ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoipServiceConnector() != null &&
                        getVoipServiceConnector().getVoipClientService() != null) {
                    try {
                        getVoipServiceConnector().getVoipClientService().stopMediaPlayer();
                    } catch (Exception ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoipServiceConnector() != null &&
                        getVoipServiceConnector().getVoipClientService() != null) {
                    try {
                        // 2 = playing, 3 = paused
                        if (mMediaPlayerState.getState() == MediaPlayerState.STATE_PLAYING) {
                            getVoipServiceConnector().getVoipClientService().pauseMediaPlayer();
                        } else if (mMediaPlayerState.getState() == MediaPlayerState.STATE_PAUSED) {
                            getVoipServiceConnector().getVoipClientService().resumeMediaPlayer();
                        }
                    } catch (Exception ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        mBtnAudioRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoipServiceConnector() != null &&
                        getVoipServiceConnector().getVoipClientService() != null) {
                    try {
                        // The new route arrives later as an audio-route message, which redraws the
                        // icon.
                        getVoipServiceConnector().getVoipClientService().toggleAudioRoute();
                    } catch (Exception ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        // Draws the initial MediaPlayerState before the service has reported anything.
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mProximitySensor != null) {
            mSensorManager.registerListener(
                    mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering also covers the case where no sensor exists and nothing was registered.
        mSensorManager.unregisterListener(mSensorEventListener);
        // Playback is stopped only when the screen is leaving for good; a pause that isn't
        // finishing keeps it playing.
        if (isFinishing()) {
            if (getVoipServiceConnector() != null &&
                    getVoipServiceConnector().getVoipClientService() != null) {
                try {
                    getVoipServiceConnector().getVoipClientService().stopMediaPlayer();
                } catch (Exception ex) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean proximityDetected = false;
            // Events without readings are ignored and leave mProximityDetected unchanged.
            if (event.values != null && event.values.length > 0) {
                // A first reading below 0.5 counts as near; any other reading counts as far.
                if (event.values[0] < 0.5f) {
                    proximityDetected = true;
                }
                // Redraws only on a near/far change, not on every repeated reading.
                if (mProximityDetected != proximityDetected) {
                    mProximityDetected = proximityDetected;
                    update();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void update() {
        final int state = mMediaPlayerState.getState();
        // A negative duration clamps to 0, which later disables the seek bar.
        final int duration = Math.max(0, mMediaPlayerState.getDuration());
        final int position = mMediaPlayerState.getPosition();

        // Active states: 2 = playing, 3 = paused, 4 = seeking
        final boolean isActive = state == MediaPlayerState.STATE_PLAYING ||
                state == MediaPlayerState.STATE_PAUSED ||
                state == MediaPlayerState.STATE_SEEKING;

        // Loading view and Cancel show while not active; progress and controls show while active.
        // INVISIBLE keeps the progress group's space in the layout.
        mLoadingProgress.setVisibility(isActive ? View.GONE : View.VISIBLE);
        mPlaybackProgressGroup.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        mPlaybackControlGroup.setVisibility(isActive ? View.VISIBLE : View.GONE);
        mBtnCancel.setVisibility(isActive ? View.GONE : View.VISIBLE);

        // Skips the bar while the user drags or the service is seeking, so the thumb doesn't jump
        // to a stale position.
        if (!mProgressThumbPressed && state != MediaPlayerState.STATE_SEEKING) {
            mPlaybackProgress.setMax(duration);
            // Clamps the position into 0..duration; for example, position 5000 with duration 3000
            // gives 3000, and position -1 gives 0.
            mPlaybackProgress.setProgress(Math.max(0, Math.min(position, duration)));
        }

        mPlaybackProgress.setEnabled(duration > 0);
        mTextPlaybackPosition.setText(DateTimeUtils.getDuration(position, false));
        mTextPlaybackDuration.setText(DateTimeUtils.getDuration(duration, false));

        // Icons are set only while active, since the controls are hidden otherwise.
        if (isActive) {
            mBtnPlayPause.setImageResource(state == MediaPlayerState.STATE_PLAYING ?
                    R.drawable.fcc_ic_recording_pause_selector :
                    R.drawable.fcc_ic_recording_play_selector);

            switch (mCurrentAudioRoute) {
                case AudioRouter.ROUTE_EARPIECE:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_earpiece_selector);
                    break;
                case AudioRouter.ROUTE_SPEAKER:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_speaker_selector);
                    break;
                case AudioRouter.ROUTE_HEADSET:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_headset_selector);
                    break;
                // Both Bluetooth routes share one icon, and unknown routes fall back to the
                // speaker icon.
                case AudioRouter.ROUTE_BLUETOOTH_A2DP:
                case AudioRouter.ROUTE_BLUETOOTH_SCO:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_bluetooth_selector);
                    break;
                default:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_speaker_selector);
                    break;
            }
        }

        // Route 1 is the earpiece
        final boolean proximityOverlayRequired = isActive && mProximityDetected &&
                state == MediaPlayerState.STATE_PLAYING && mCurrentAudioRoute == AudioRouter.ROUTE_EARPIECE;

        // The overlay shows in the proximity case, or once a seek has lasted past the delay: a
        // seek that started at 1000 ms shows it on an update at 1150 ms (150 > 100) but not at
        // 1050 ms.
        final boolean inaccessibilityOverlayRequired = isActive &&
                (proximityOverlayRequired ||
                        (state == MediaPlayerState.STATE_SEEKING &&
                        SystemClock.elapsedRealtime() - mLastSeekTime > SEEK_UI_UPDATE_DELAY));

        if (inaccessibilityOverlayRequired) {
            mInaccessibilityOverlay.setVisibility(View.VISIBLE);
            // Only the proximity case enters full screen; a long seek shows the overlay without
            // it.
            if (proximityOverlayRequired && !mFullScreenMode) {
                mFullScreenMode = true;
                ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, true);
            }
        } else {
            mInaccessibilityOverlay.setVisibility(View.GONE);
            // Leaves full screen as soon as the overlay is no longer needed, whatever caused it.
            if (mFullScreenMode) {
                mFullScreenMode = false;
                ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, false);
            }
        }
    }

    private void onMediaPlayerStateUpdated(final MediaPlayerState state) {
        // Records the time only on the transition into seeking, so repeated seeking updates don't
        // restart the delay; this must run before assign() overwrites the old state.
        if (state.getState() == MediaPlayerState.STATE_SEEKING &&
                mMediaPlayerState.getState() != MediaPlayerState.STATE_SEEKING) {
            mLastSeekTime = SystemClock.elapsedRealtime();
        }

        mMediaPlayerState.assign(state);
        updateMediaPlayerState();
    }

    private void onMediaPlayerAudioRouteUpdated(final int currentAudioRoute,
                                                final int availableAudioRouters) {
        // The set of available routes is not used here.
        mCurrentAudioRoute = currentAudioRoute;
        updateMediaPlayerState();
    }

    private void updateMediaPlayerState() {
        // An idle state closes the screen, which is how Stop, Cancel, Back and leaving the screen
        // end up finishing it.
        if (mMediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
            update();
        } else {
            finish();
        }
    }

    /**
     * Takes the service's initial snapshot without touching mLastSeekTime, so if the player is
     * already seeking the delay counts from 0 and the overlay shows at once.
     */
    @Override
    protected void onVoipServiceInitialized(
            final CallState callState,
            final MediaPlayerState mediaPlayerState,
            final int currentAudioRoute,
            final int availableAudioRoutes) {
        mMediaPlayerState.assign(mediaPlayerState);
        mCurrentAudioRoute = currentAudioRoute;
        updateMediaPlayerState();
    }

    @Override
    protected void onVoipServiceMessage(final Message msg) {
        super.onVoipServiceMessage(msg);
        // Messages are ignored before initialization and while finishing, so a late update can't
        // redraw or finish the screen twice.
        if (isVoipServiceInitialized() && !isFinishing()) {
            switch (msg.what) {
                case AbsVoipServiceConnector.MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE:
                    onMediaPlayerStateUpdated((MediaPlayerState) msg.obj);
                    break;
                case AbsVoipServiceConnector.MSG_TYPE_AUDIO_ROUTE:
                    onMediaPlayerAudioRouteUpdated(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back doesn't finish directly while the service is reachable; it stops the player and
        // waits for the idle state.
        if (getVoipServiceConnector() != null &&
                getVoipServiceConnector().getVoipClientService() != null) {
            try {
                getVoipServiceConnector().getVoipClientService().stopMediaPlayer();
            } catch (Exception ex) {
                finish();
            }
        } else {
            finish();
        }
    }
}
