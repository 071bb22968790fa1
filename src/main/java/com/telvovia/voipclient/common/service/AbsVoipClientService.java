/*
 * Connects bound screens to the VoIP engine through an AIDL stub whose requests go through run().
 * Callbacks from the engine, audio manager, recordings player and conference object update the
 * shared mCallState, mMediaPlayerState and mActiveSpeakers, and broadcast copies of them to the
 * two RemoteCallbackLists. Each call-state broadcast also re-evaluates the call notification and
 * sends it when it changed. Hold and mute requests set a pending value that a later engine
 * callback or error resolves. Call parameters and the calling identity are read from DbHelper in
 * onCreate and written on each call start and parameter change, and the audio state is switched
 * off only when neither call audio nor the recordings player needs it.
 */
package com.telvovia.voipclient.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.telvovia.voipclient.common.R;
import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Group;
import com.telvovia.voipclient.common.config.ManifestMetaData;
import com.telvovia.voipclient.common.db.DbHelper;
import com.telvovia.voipclient.common.media.AudioManager;
import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.media.MediaPlayer;
import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.notification.Notifications;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.voipcore.AutoGainControlStatus;
import com.telvovia.voipclient.common.voipcore.CodecInfo;
import com.telvovia.voipclient.common.voipcore.EchoControlStatus;
import com.telvovia.voipclient.common.voipcore.VoipClientWrapper;

/**
 * The VoIP service every screen binds to. It drives the engine (VoipClientWrapper), the audio
 * focus and routes, the recordings player and the ringtones, keeps the call state, the conference
 * state of the call and the call notifications, and sends its events to the registered listeners.
 * All work runs on the main thread; calls from other threads are posted there.
 */
public abstract class AbsVoipClientService extends Service {

    private static final Log.Logger LOGGER = new Log.Logger(AbsVoipClientService.class);

    /** Extra of the call notification broadcasts: show the notification again. */
    public static final String EXTRA_SHOW_AGAIN = "show_again";

    /**
     * Only this value plays anything: startRingtone stops the current ringtone and leaves silence
     * for any other type.
     */
    private static final int RINGTONE_TYPE_BUSY = 1;
    /**
     * Milliseconds between call-duration events, and between position requests while a recording
     * plays.
     */
    private static final int DURATION_TICK = 1000;

    /**
     * Pairs the caller's context with the concrete service subclass; getLaunchIntent builds the
     * intent on the application context rather than on the caller's context.
     */
    public static class LaunchParams {
        private final Context mContext;
        private final Class<? extends AbsVoipClientService> mServiceClass;

        public LaunchParams(Context context, Class<? extends AbsVoipClientService> serviceClass) {
            mContext = context;
            mServiceClass = serviceClass;
        }
    }

    public static Intent getLaunchIntent(LaunchParams params) {
        return new Intent(params.mContext.getApplicationContext(), params.mServiceClass);
    }

    protected static void stopService(Context context, Class<? extends AbsVoipClientService> serviceClass) {
        context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), serviceClass));
    }

    /** Whether the service starts the LogsService when it is created. */
    protected abstract boolean launchLogsService();

    /**
     * Main-looper handler: the target of posts from run() and of both tickers. onDestroy clears
     * every pending callback on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * RemoteCallbackList drops listeners whose process dies and allows one broadcast at a time,
     * which broadcast() respects by pairing beginBroadcast with finishBroadcast.
     */
    private final RemoteCallbackList<IVoipClientEventListener> mListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IVoipClientConferenceEventListener> mConferenceListeners = new RemoteCallbackList<>();
    private final Binder mBinder = new Binder();

    private VoipClientWrapper mEngine = null;
    private AudioManager mAudioManager = null;
    private VoipServiceConference mConference = null;
    /**
     * Filled from the engine's active-speaker events, cleared when a call ends, and handed to the
     * conference object after each change.
     */
    private final ActiveSpeakers mActiveSpeakers = new ActiveSpeakers();

    /**
     * Mirrors the last engine start or stop event so requestReadiness can replay it to screens
     * that bind later.
     */
    private boolean mEngineStarted = false;
    /**
     * Mutated in place; every event carries a copy made in sendCallState, so a listener never sees
     * later changes.
     */
    private final CallState mCallState = new CallState();
    /**
     * Defaults until onCreate restores saved params; replaced by setCallParams and persisted by
     * saveState.
     */
    private CallParams mCallParams = new CallParams();
    private String mCallingName = null;
    private String mCallingNumber = null;
    /**
     * elapsedRealtime at the first move into an established state; getCallDuration measures from
     * it.
     */
    private long mCallStartTime = 0;
    /**
     * Last notification action broadcast. It stays null until the first notification, and once set
     * it makes getNotificationAction choose the ended notification after the call.
     */
    private String mNotificationAction = null;

    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();
    /**
     * Ringtone player, kept apart from the shared recordings player in MediaPlayer.Instance.
     */
    private MediaPlayer mRingtonePlayer = null;

    //==============================================================================================
    // Life cycle
    //==============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Call params and calling identity are restored only when saved state with params exists;
        // otherwise the field defaults stay.
        final VoipClientServiceState state = DbHelper.readServiceState(this);
        if (state != null && state.getCallParams() != null) {
            mCallParams = state.getCallParams();
            mCallingName = state.getCallingName();
            mCallingNumber = state.getCallingNumber();
        }

        mAudioManager = AudioManager.getInstance(this);
        // All listeners are registered before initEngine, so any event raised while the engine
        // initialises reaches this service.
        mAudioManager.addListener(mAudioManagerListener);
        MediaPlayer.Instance.addListener(mMediaPlayerListener);
        mConference = new VoipServiceConference();
        mConference.addListener(mConferenceListener);

        mEngine = VoipClientWrapper.getInstance();
        mEngine.addListener(mEngineListener);
        mEngine.initEngine(this);

        if (launchLogsService()) {
            LogsService.startService(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both tickers and any request posted by run() that has not yet run.
        mHandler.removeCallbacksAndMessages(null);
        // The engine listener is removed only after destroyEngine, so events raised during
        // shutdown still arrive.
        mEngine.destroyEngine();
        mEngine.removeListener(mEngineListener);
        MediaPlayer.Instance.removeListener(mMediaPlayerListener);
        MediaPlayer.Instance.destroy();
        stopRingtone();
        mAudioManager.setAudioState(false);
        mAudioManager.removeListener(mAudioManagerListener);
        mConference.removeListener(mConferenceListener);
        Notifications.cancelAllNotifications(this);
        // kill unregisters every listener; no later broadcast reaches them.
        mListeners.kill();
        mConferenceListeners.kill();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then
        // restores the saved params from DbHelper.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //==============================================================================================
    // Events to the listeners
    //==============================================================================================

    private interface Event<T> {
        /**
         * May throw RemoteException; broadcast() catches it for each listener separately.
         */
        void send(T listener) throws RemoteException;
    }

    /**
     * Sends one event to every registered listener. A RemoteException from one listener is logged
     * and the rest still get the event. finishBroadcast sits in finally because an unfinished
     * broadcast would make the next beginBroadcast fail.
     */
    private <T extends android.os.IInterface> void broadcast(RemoteCallbackList<T> listeners, Event<T> event) {
        final int count = listeners.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                try {
                    event.send(listeners.getBroadcastItem(i));
                } catch (RemoteException e) {
                    LOGGER.e("Failed to send an event", e);
                }
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    private void sendEvent(Event<IVoipClientEventListener> event) {
        broadcast(mListeners, event);
    }

    private void sendConferenceEvent(Event<IVoipClientConferenceEventListener> event) {
        broadcast(mConferenceListeners, event);
    }

    /**
     * Copies the state so the lambda sends a snapshot, then refreshes the notification, because
     * any call-state change can change which notification applies.
     */
    private void sendCallState() {
        final CallState state = new CallState();
        state.assign(mCallState);
        sendEvent(l -> l.onCallStateChanged(state));
        refreshNotification();
    }

    private void sendAudioRoute() {
        final AudioRouter router = mAudioManager.getAudioRouter();
        final int current = router.getCurrentRoute();
        final int available = AudioRouter.routesListToRoutes(router.getRoutesList());
        sendEvent(l -> l.onAudioRouteChanged(current, available));
    }

    private void sendMediaPlayerState() {
        final MediaPlayerState state = new MediaPlayerState(mMediaPlayerState);
        sendEvent(l -> l.onMediaPlayerStateChanged(state));
    }

    /**
     * Starts from a copy of the stored params and overlays the engine's live values. A null
     * echo-control or AGC status from the engine leaves the stored value in place; for example, a
     * null echo status keeps the mode last set through setCallParams.
     */
    private void sendCallParams() {
        final CallParams params = new CallParams(mCallParams);
        final CodecInfo[] codecs = mEngine.getAvailableCodecs();
        if (codecs != null) {
            params.mAvailableCodecs = new String[codecs.length];
            for (int i = 0; i < codecs.length; i++) {
                params.mAvailableCodecs[i] = codecs[i].toString();
            }
        }
        final CodecInfo activeCodec = mEngine.getActiveCodec();
        params.mActiveCodec = (activeCodec != null) ? activeCodec.toString() : null;
        params.mPreferredCodec = mEngine.getPreferredCodec();
        final EchoControlStatus ec = mEngine.getEchoControlStatus();
        if (ec != null) {
            params.mEchoControlMode = ec.getClientMode();
        }
        final AutoGainControlStatus agc = mEngine.getAutoGainControlStatus();
        if (agc != null) {
            params.mMicAgcEnabled = agc.isMicAgcEnabled();
            params.mSpeakerAgcEnabled = agc.isSpeakerAgcEnabled();
        }
        params.mNoiseSuppressionEnabled = mEngine.getNoiseSuppressionStatus();
        sendEvent(l -> l.onCallParams(params));
    }

    /**
     * Whole seconds since the call became established, and 0 otherwise. Example: start at 10,000
     * ms and now 73,500 ms gives 63,500 / 1000 = 63.
     */
    private int getCallDuration() {
        return isCallEstablished() ? (int) ((SystemClock.elapsedRealtime() - mCallStartTime) / 1000) : 0;
    }

    private void sendCallDuration() {
        final int duration = getCallDuration();
        sendEvent(l -> l.onCallDuration(duration));
    }

    //==============================================================================================
    // Call
    //==============================================================================================

    private boolean isCallEstablished() {
        // The call state holds a CALL_* category flag ORed with the engine's state code, so only
        // the flag bit is tested.
        return (mCallState.getCallState() & CallState.CALL_ESTABLISHED) != 0;
    }

    private boolean callExists() {
        // An ending call (CALL_ENDING) does not count, so notifications and hang-up handling treat
        // it as gone.
        return (mCallState.getCallState() & (CallState.CALL_ESTABLISHED | CallState.CALL_CONNECTING)) != 0;
    }

    /**
     * Pushes the stored params into the engine; runs before each call start and whenever screens
     * change the params.
     */
    private void applyCallParams() {
        mEngine.setPreferredCodec(mCallParams.mPreferredCodec);
        mEngine.setEchoControlStatus(new EchoControlStatus(mCallParams.mEchoControlMode));
        mEngine.setAutoGainControlStatus(new AutoGainControlStatus(mCallParams.mMicAgcEnabled, mCallParams.mSpeakerAgcEnabled));
        mEngine.setNoiseSuppressionStatus(mCallParams.mNoiseSuppressionEnabled);
    }

    private void saveState(CallData callData) {
        DbHelper.saveServiceState(this, new VoipClientServiceState(mCallParams, mCallingName, mCallingNumber, callData));
    }

    /**
     * Saves the identity first so a restarted service can restore it. The state is reset to
     * connecting and broadcast before the engine starts, so screens show connecting at once, and
     * identity and params reach the engine before the call starts.
     */
    private void startCall(String sipUrl, String baseUrl, boolean withAudio, String callingName, String callingNumber, CallData callData) {
        mCallingName = callingName;
        mCallingNumber = callingNumber;
        saveState(callData);

        mCallState.setCallState(CallState.CALL_CONNECTING);
        // Clears hold, mute, media, session and data left from a previous call.
        mCallState.setHoldState(0);
        mCallState.setMuteState(0);
        mCallState.setActiveMediaTypes(0);
        mCallState.setSessionId(0);
        mCallState.setCallData(callData);
        sendCallState();

        mEngine.setCallingName(callingName);
        mEngine.setCallingNumber(callingNumber);
        applyCallParams();
        if (withAudio) {
            mEngine.startCallWithAudio(sipUrl, baseUrl);
        } else {
            mEngine.startCall(sipUrl, baseUrl);
        }
    }

    /**
     * wasEstablished is read before the update, so the start time and ticker are set only on the
     * first move into ACTIVE or HOLD. For example, ACTIVE, then HOLD, then ACTIVE keeps one start
     * time and one ticker chain.
     */
    private void onEngineCallState(int engineState) {
        final boolean wasCall = callExists();
        final boolean wasEstablished = isCallEstablished();
        switch (engineState) {
            case VoipClientWrapper.CALL_STATE_TRYING:
            case VoipClientWrapper.CALL_STATE_RINGING:
                mCallState.setCallState(CallState.CALL_CONNECTING | engineState);
                break;
            case VoipClientWrapper.CALL_STATE_ACTIVE:
            case VoipClientWrapper.CALL_STATE_HOLD:
                mCallState.setCallState(CallState.CALL_ESTABLISHED | engineState);
                if (!wasEstablished) {
                    mCallStartTime = SystemClock.elapsedRealtime();
                    mHandler.postDelayed(mDurationTicker, DURATION_TICK);
                }
                break;
            case VoipClientWrapper.CALL_STATE_TERMINATING:
                mCallState.setCallState(CallState.CALL_ENDING | engineState);
                break;
            // Any other engine state ends the call; onCallEnded sends the state itself, so the
            // return skips a second send.
            default:
                onCallEnded(engineState);
                return;
        }
        sendCallState();
    }

    private void onCallEnded(int engineState) {
        mHandler.removeCallbacks(mDurationTicker);
        // Stores the engine state without a CALL_* category flag.
        mCallState.setCallState(engineState);
        mCallState.setHoldState(0);
        mCallState.setMuteState(0);
        mCallState.setActiveMediaTypes(0);
        mCallState.setSessionId(0);
        mCallState.setCallData(null);
        mActiveSpeakers.reset();
        mConference.resetState();
        // A recording that is still playing keeps the audio state on after the call.
        if (mMediaPlayerState.getState() == MediaPlayerState.STATE_IDLE) {
            mAudioManager.setAudioState(false);
        }
        sendCallState();
    }

    /**
     * Reposts itself every second while the call is established and stops by itself afterwards;
     * onCallEnded also removes it.
     */
    private final Runnable mDurationTicker = new Runnable() {
        @Override
        public void run() {
            if (isCallEstablished()) {
                sendCallDuration();
                mHandler.postDelayed(this, DURATION_TICK);
            }
        }
    };

    /**
     * Only asks the player for its state. The answer returns through onStateChanged, which reposts
     * this ticker while playing, forming the loop.
     */
    private final Runnable mPlaybackTicker = new Runnable() {
        @Override
        public void run() {
            if (MediaPlayer.Instance.get() != null) {
                MediaPlayer.Instance.get().requestState();
            }
        }
    };

    /** A pending hold or mute state (0x40000002 / 0x40000003) becomes on (1) or off (0). */
    private static int resolve(int state, boolean success) {
        // Success keeps the requested value and failure restores the previous one: PENDING_ON
        // gives 1 or 0, PENDING_OFF gives 0 or 1. A value that is not pending passes through
        // unchanged.
        if (state == CallState.PENDING_ON) {
            return success ? 1 : 0;
        } else if (state == CallState.PENDING_OFF) {
            return success ? 0 : 1;
        }
        return state;
    }

    /**
     * Active media types form a bitmask: ACTIVE or HOLD adds the type, TERMINATED removes it, and
     * other states change nothing. Nothing is sent when the mask is unchanged; for example,
     * terminating a type whose bit is not set sends no event.
     */
    private void onMediaState(int mediaType, int mediaState) {
        final int oldTypes = mCallState.getActiveMediaTypes();
        int types = oldTypes;
        if (mediaState == VoipClientWrapper.CALL_MEDIA_STATE_ACTIVE || mediaState == VoipClientWrapper.CALL_MEDIA_STATE_HOLD) {
            types |= mediaType;
        } else if (mediaState == VoipClientWrapper.CALL_MEDIA_STATE_TERMINATED) {
            types &= ~mediaType;
        }
        if (types != oldTypes) {
            mCallState.setActiveMediaTypes(types);
            if ((types & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
                mAudioManager.setAudioState(true);
            } else if (mMediaPlayerState.getState() == MediaPlayerState.STATE_IDLE) {
                mAudioManager.setAudioState(false);
            }
            sendCallState();
        }
    }

    private void onActiveSpeaker(int participantId, int level) {
        if (level == VoipClientWrapper.ACTIVE_SPEAKER_SILENCE) {
            mActiveSpeakers.remove(participantId);
        } else {
            mActiveSpeakers.update(participantId, level);
        }
        mConference.handleActiveSpeakers(mActiveSpeakers);
    }

    //==============================================================================================
    // Notifications
    //==============================================================================================

    /**
     * Sends the ordered call notification broadcast. A resumed screen of the app aborts it; else
     * CallNotificationReceiver shows the notification.
     */
    private void sendNotification(String action, boolean showAgain) {
        // A null action sends nothing. The package limits the broadcast to this app's receivers,
        // and the ordered send lets a receiver with higher priority abort it.
        if (action != null) {
            final Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_SHOW_AGAIN, showAgain);
            sendOrderedBroadcast(intent, null);
        }
    }

    /** The notification for the call state: on call, on hold, or ended after a call. */
    private String getNotificationAction() {
        // While a call exists, only a hold state of exactly 1 picks the held notification; pending
        // values still show the on-call one. After the call, the ended notification is chosen only
        // if a notification was shown before.
        if (callExists()) {
            return (mCallState.getHoldState() == 1)
                    ? ManifestMetaData.getCallOnHoldNotificationAction(this)
                    : ManifestMetaData.getCallNotificationAction(this);
        }
        return (mNotificationAction != null) ? ManifestMetaData.getCallEndedNotificationAction(this) : null;
    }

    private void refreshNotification() {
        final String action = getNotificationAction();
        // Broadcasts only on a change, so repeated state events do not repeat the notification.
        // After the ended action is set, later events send nothing new.
        if (action != null && !action.equals(mNotificationAction)) {
            mNotificationAction = action;
            sendNotification(action, false);
        }
    }

    /**
     * Unlike refreshNotification, this resends even when the action is unchanged and passes fromUi
     * as the show-again flag. With no call, it cancels all notifications only when asked from the
     * UI, and does nothing otherwise.
     */
    private void updateNotifications(boolean fromUi) {
        if (callExists()) {
            mNotificationAction = getNotificationAction();
            sendNotification(mNotificationAction, fromUi);
        } else if (fromUi) {
            Notifications.cancelAllNotifications(this);
        }
    }

    //==============================================================================================
    // Players
    //==============================================================================================

    private void startRingtone(int ringtoneType) {
        // Stops any current ringtone first, so at most one ringtone player exists.
        stopRingtone();
        if (ringtoneType == RINGTONE_TYPE_BUSY) {
            mRingtonePlayer = new MediaPlayer();
            mRingtonePlayer.playRingtone(this, R.raw.busy_tone, true);
        }
    }

    private void stopRingtone() {
        if (mRingtonePlayer != null) {
            mRingtonePlayer.destroy();
            mRingtonePlayer = null;
        }
    }

    /** A finished player cannot play again, so each recording gets a new one. */
    private void startMediaPlayer(String url) {
        final MediaPlayer player = MediaPlayer.Instance.create();
        // The audio state is switched on before playback starts. The state is reported as
        // preparing at once with zero values; later updates come through mMediaPlayerListener.
        mAudioManager.setAudioState(true);
        player.playUrl(url);
        mMediaPlayerState.update(MediaPlayerState.STATE_PREPARING, 0, 0, url);
        sendMediaPlayerState();
    }

    /**
     * Destroys the shared player and resets the state to idle. Audio is released only when the
     * call has no active audio.
     */
    private void stopMediaPlayer() {
        MediaPlayer.Instance.destroy();
        mMediaPlayerState.assign(MediaPlayerState.IDLE_STATE_INSTANCE);
        if ((mCallState.getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) == 0) {
            mAudioManager.setAudioState(false);
        }
        sendMediaPlayerState();
    }

    //==============================================================================================
    // Listeners of the engine, audio, player and conference
    //==============================================================================================

    private final VoipClientWrapper.Listener mEngineListener = new VoipClientWrapper.Listener() {
        @Override
        public void onVoipEngineStarted() {
            mEngineStarted = true;
            sendEvent(l -> l.onVoipEngineStarted());
        }

        @Override
        public void onVoipEngineStopped() {
            mEngineStarted = false;
            sendEvent(l -> l.onVoipEngineStopped());
        }

        @Override
        public void onCallStarted(int accountId) {
            // The session id is read from the engine once the call has started.
            mCallState.setSessionId(mEngine.getSessionId());
            sendCallState();
        }

        @Override
        public void onCallHangedUp(int accountId) {
            // Ends the call only if one exists, so a hang-up after the call already ended sends no
            // second end.
            if (callExists()) {
                onCallEnded(VoipClientWrapper.CALL_STATE_TERMINATED);
            }
        }

        @Override
        public void onCallHeld(int accountId) {
            // The same callback serves hold and unhold; resolve turns PENDING_ON into 1 and
            // PENDING_OFF into 0.
            mCallState.setHoldState(resolve(mCallState.getHoldState(), true));
            sendCallState();
        }

        @Override
        public void onCallMuted(int accountId) {
            mCallState.setMuteState(resolve(mCallState.getMuteState(), true));
            sendCallState();
        }

        @Override
        public void onDTMFSent(int result) {
            sendEvent(l -> l.onDTMFSent());
            // onDTMFSent always goes out; an error event follows only when the result is not
            // ERR_NONE.
            if (result != VoipClientWrapper.ERR_NONE) {
                sendEvent(l -> l.onVoipError(result));
            }
        }

        @Override
        public void onCallStateChanged(int callState) {
            onEngineCallState(callState);
        }

        @Override
        public void onCallRtMessage(String message) {
            // The conference object parses the message before the listeners receive the raw text.
            mConference.handleRtMessage(message);
            sendEvent(l -> l.onCallMessage(message));
        }

        @Override
        public void onMediaStateChanged(int mediaType, int mediaState) {
            onMediaState(mediaType, mediaState);
        }

        @Override
        public void onActiveSpeaker(int participantId, int activityLevel) {
            AbsVoipClientService.this.onActiveSpeaker(participantId, activityLevel);
        }

        @Override
        public void onVoipError(int errorCode) {
            // A failed hold or mute restores the pending value to the previous one. Every error
            // code, these included, is then forwarded to the listeners.
            if (errorCode == VoipClientWrapper.ERR_CALL_HOLD_FAILED) {
                mCallState.setHoldState(resolve(mCallState.getHoldState(), false));
                sendCallState();
            } else if (errorCode == VoipClientWrapper.ERR_MUTE_FAILED) {
                mCallState.setMuteState(resolve(mCallState.getMuteState(), false));
                sendCallState();
            } else if (errorCode == VoipClientWrapper.ERR_CALL_NOT_FOUND) {
                // Nothing to end: the screen's pending "ending" state gets the service's answer.
                sendCallState();
            }
            sendEvent(l -> l.onVoipError(errorCode));
        }
    };

    private final AudioManager.Listener mAudioManagerListener = new AudioManager.Listener() {
        @Override
        public void onRoutesUpdated(int availableRoutes, int currentRoute) {
            // The callback gives available routes first, but the event takes the current route
            // first.
            sendEvent(l -> l.onAudioRouteChanged(currentRoute, availableRoutes));
        }

        @Override
        public void onInterrupted() {
            // A phone call or another app took the audio: hold the call, pause the recording.
            if (isCallEstablished() && mCallState.getHoldState() == 0) {
                mBinder.holdCall(true);
            }
            if (MediaPlayer.Instance.get() != null) {
                MediaPlayer.Instance.get().pause();
            }
        }
    };

    private final MediaPlayer.InstanceListener mMediaPlayerListener = new MediaPlayer.InstanceListener() {
        @Override
        public void onMediaPlayerCreated(MediaPlayer player) {
        }

        @Override
        public void onMediaPlayerDestroyed() {
        }

        @Override
        public void onStateChanged(MediaPlayer player, MediaPlayerState state) {
            // Events from any player other than the current Instance are ignored.
            if (player == MediaPlayer.Instance.get()) {
                // Idle means playback finished or stopped, so the player is destroyed and the
                // audio state released as for an explicit stop.
                if (state.getState() == MediaPlayerState.STATE_IDLE) {
                    stopMediaPlayer();
                } else {
                    mMediaPlayerState.assign(state);
                    sendMediaPlayerState();
                    // While a recording plays, its position is asked for each second
                    mHandler.removeCallbacks(mPlaybackTicker);
                    if (state.getState() == MediaPlayerState.STATE_PLAYING) {
                        mHandler.postDelayed(mPlaybackTicker, DURATION_TICK);
                    }
                }
            }
        }
    };

    private final VoipServiceConference.Listener mConferenceListener = new VoipServiceConference.Listener() {
        @Override
        public void onConferenceCreated(Conference conference) {
            // Each listener gets the server time shift right after the new conference.
            sendConferenceEvent(l -> { l.onConferenceCreated(conference); l.onServerTimeShiftChanged(mConference.getServerTimeShift()); });
        }

        @Override
        public void onConferenceUpdated(Conference conference) {
            sendConferenceEvent(l -> l.onConferenceUpdated(conference));
        }

        @Override
        public void onAttendeeAdded(Attendee attendee) {
            sendConferenceEvent(l -> l.onAttendeeAdded(attendee));
        }

        @Override
        public void onAttendeeRemoved(Attendee attendee) {
            sendConferenceEvent(l -> l.onAttendeeRemoved(attendee));
        }

        @Override
        public void onAttendeeUpdated(Attendee attendee) {
            sendConferenceEvent(l -> l.onAttendeeUpdated(attendee));
        }

        @Override
        public void onActiveSpeakersUpdated(ActiveSpeakers activeSpeakers) {
            sendConferenceEvent(l -> l.onActiveSpeakersUpdate(activeSpeakers));
        }

        @Override
        public void onGroupUpdated(Group group) {
            // Sends the whole group list from the conference state, not only the group that
            // changed.
            sendConferenceEvent(l -> l.onGroupsUpdated(mConference.getState().mGroups));
        }
    };

    /**
     * Replays the full conference snapshot to every listener, for screens that bind late; the
     * attendee list is wrapped in update-started and update-finished events.
     */
    private void sendConferenceStatus() {
        final VoipServiceConferenceState state = mConference.getState();
        sendConferenceEvent(l -> {
            l.onConferenceCreated(state.mConference);
            l.onAttendeesUpdateStarted();
            l.onAttendeesUpdate(state.mAttendees);
            l.onAttendeesUpdateFinished();
            l.onGroupsUpdated(state.mGroups);
            l.onActiveSpeakersUpdate(mActiveSpeakers);
            l.onServerTimeShiftChanged(mConference.getServerTimeShift());
        });
    }

    //==============================================================================================
    // Binder
    //==============================================================================================

    /** Runs a request on the main thread: at once when called there, else posted. */
    private void run(Runnable request) {
        // Looper.myLooper is null on a thread without a looper, so binder threads always post. A
        // same-process call from the main thread runs at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            request.run();
        } else {
            mHandler.post(request);
        }
    }

    /**
     * Listener registration is not posted because RemoteCallbackList synchronises itself; all
     * other requests go through run().
     */
    private class Binder extends IVoipClientService.Stub {

        @Override
        public void addListener(IVoipClientEventListener listener) {
            mListeners.register(listener);
        }

        @Override
        public void removeListener(IVoipClientEventListener listener) {
            mListeners.unregister(listener);
        }

        @Override
        public void addConferenceListener(IVoipClientConferenceEventListener listener) {
            mConferenceListeners.register(listener);
        }

        @Override
        public void removeConferenceListener(IVoipClientConferenceEventListener listener) {
            mConferenceListeners.unregister(listener);
        }

        @Override
        public void requestReadiness() {
            // Replays the engine status to every registered listener, not only the caller, and
            // likewise for the other request methods.
            run(() -> sendEvent(l -> {
                if (mEngineStarted) {
                    l.onVoipEngineStarted();
                } else {
                    l.onVoipEngineStopped();
                }
            }));
        }

        @Override
        public void requestCallState() {
            run(() -> sendCallState());
        }

        @Override
        public void requestCallParams() {
            run(() -> sendCallParams());
        }

        @Override
        public void requestCallDuration() {
            run(() -> sendCallDuration());
        }

        @Override
        public void requestAudioRoute() {
            run(() -> sendAudioRoute());
        }

        @Override
        public void requestMediaPlayerState() {
            run(() -> sendMediaPlayerState());
        }

        @Override
        public void requestConferenceStatus() {
            run(() -> sendConferenceStatus());
        }

        @Override
        public void startCall(String sipUrl, String baseUrl, boolean withAudio, String callingName, String callingNumber, CallData callData) {
            run(() -> AbsVoipClientService.this.startCall(sipUrl, baseUrl, withAudio, callingName, callingNumber, callData));
        }

        @Override
        public void endCall() {
            // State changes come back through engine callbacks; if no call exists, the
            // ERR_CALL_NOT_FOUND path resends the current state.
            run(() -> mEngine.endCall());
        }

        @Override
        public void holdCall(boolean hold) {
            run(() -> {
                // The pending value is broadcast before the engine call, so screens show it until
                // onCallHeld or a hold error resolves it.
                mCallState.setHoldState(hold ? CallState.PENDING_ON : CallState.PENDING_OFF);
                sendCallState();
                mEngine.holdCall(hold);
            });
        }

        @Override
        public void muteCall(boolean mute) {
            run(() -> {
                // The same as hold: the pending mute value is resolved by onCallMuted or
                // ERR_MUTE_FAILED.
                mCallState.setMuteState(mute ? CallState.PENDING_ON : CallState.PENDING_OFF);
                sendCallState();
                mEngine.muteCall(mute);
            });
        }

        @Override
        public void sendDtmf(String dtmf) {
            run(() -> mEngine.sendDtmf(dtmf));
        }

        @Override
        public void sendMessage(String message) {
            run(() -> mEngine.sendMessage(message));
        }

        @Override
        public void addMedia(int mediaType) {
            run(() -> mEngine.addMedia(mediaType));
        }

        @Override
        public void removeMedia(int mediaType) {
            run(() -> mEngine.removeMedia(mediaType));
        }

        @Override
        public void setCallParams(CallParams callParams) {
            run(() -> {
                // Copies the caller's params, applies them to the engine at once even during a
                // call, and persists them with the current call data.
                mCallParams = new CallParams(callParams);
                applyCallParams();
                saveState(mCallState.getCallData());
            });
        }

        @Override
        public void toggleAudioRoute() {
            run(() -> mAudioManager.getAudioRouter().setNextRoute());
        }

        @Override
        public void setPrimaryAudioRoute(int route) {
            run(() -> mAudioManager.getAudioRouter().setPrimaryRoute(route));
        }

        @Override
        public void updateNotifications(boolean fromUi) {
            run(() -> AbsVoipClientService.this.updateNotifications(fromUi));
        }

        @Override
        public void startRingtonePlayer(int ringtoneType) {
            run(() -> startRingtone(ringtoneType));
        }

        @Override
        public void stopRingtonePlayer() {
            run(() -> stopRingtone());
        }

        @Override
        public void startMediaPlayer(String url) {
            run(() -> AbsVoipClientService.this.startMediaPlayer(url));
        }

        @Override
        public void stopMediaPlayer() {
            run(() -> AbsVoipClientService.this.stopMediaPlayer());
        }

        @Override
        public void pauseMediaPlayer() {
            run(() -> {
                // Pause, resume and seek do nothing when no recordings player exists.
                if (MediaPlayer.Instance.get() != null) {
                    MediaPlayer.Instance.get().pause();
                }
            });
        }

        @Override
        public void resumeMediaPlayer() {
            run(() -> {
                if (MediaPlayer.Instance.get() != null) {
                    MediaPlayer.Instance.get().resume();
                }
            });
        }

        @Override
        public void seekMediaPlayer(int msec) {
            run(() -> {
                if (MediaPlayer.Instance.get() != null) {
                    MediaPlayer.Instance.get().seekTo(msec);
                }
            });
        }
    }
}
