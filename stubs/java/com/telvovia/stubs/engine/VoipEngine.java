package com.telvovia.stubs.engine;

import com.telvovia.voipclient.common.voipcore.AutoGainControlStatus;
import com.telvovia.voipclient.common.voipcore.CodecInfo;
import com.telvovia.voipclient.common.voipcore.EchoControlStatus;
import com.telvovia.voipclient.common.voipcore.VoipClientWrapper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Stand-in for the native VoIP engine (libvoip_client_shared.so). The thin C library built from
 * stubs/native/voip_client_shared.c hands every native method of VoipClientWrapper to the static
 * method of the same name here. The engine runs on its own thread: it starts and stops, places one
 * call at a time through TRYING, RINGING and ACTIVE with audio media, holds, mutes, plays DTMF,
 * hangs up, and reports the errors its checks find, all through VoipClientWrapper.onVoIPEngineAction.
 * No SIP or RTP is spoken.
 */
public final class VoipEngine {

    // Action codes and values of VoipClientWrapper.onVoIPEngineAction.
    private static final int ENGINE_STARTED = 0;
    private static final int ENGINE_STOPPED = 1;
    private static final int CALL_STARTED = 2;
    private static final int CALL_HANGED_UP = 3;
    private static final int CALL_HELD = 4;
    private static final int CALL_MUTED = 5;
    private static final int DTMF_SENT = 6;
    private static final int CALL_STATE_CHANGED = 7;
    private static final int CALL_RT_MESSAGE = 8;
    private static final int MEDIA_STATE_CHANGED = 9;
    private static final int ACTIVE_SPEAKER = 10;
    private static final int SIP_ERROR = 11;

    private static final int ACCOUNT_ID = 0;
    private static final long STEP_MS = 100;
    private static final Pattern SIP_URL = Pattern.compile("sip:[^@\\s]+@[^@\\s]+");
    private static final Pattern DTMF = Pattern.compile("[0-9*#A-D]+");
    private static final CodecInfo[] CODECS = {
            new CodecInfo("opus", 1, 48000, 32000), new CodecInfo("PCMU", 1, 8000, 64000)};

    private static ScheduledExecutorService sThread;
    private static boolean sStarted;
    /** Changes with each call, so the steps of an ended call that are still queued do nothing. */
    private static int sCallGeneration;
    private static volatile int sCallState = VoipClientWrapper.CALL_STATE_IDLE;
    private static boolean sWithAudio;
    private static int sMedia;
    private static boolean sHeld;
    private static boolean sMuted;
    private static volatile long sSessionId;
    private static long sLastSessionId = 1000;
    private static final StringBuilder sDtmfPlayed = new StringBuilder();

    private static volatile int sPreferredCodec = -1;
    private static volatile EchoControlStatus sEcStatus = new EchoControlStatus(EchoControlStatus.CLIENT_MODE_NORMAL);
    private static volatile AutoGainControlStatus sAgcStatus = new AutoGainControlStatus(true, false);
    private static volatile boolean sNsEnabled = true;
    private static volatile int sPlayoutVolume = VoipClientWrapper.VOLUME_NORMAL;
    private static volatile String sCallingName;
    private static volatile String sCallingNumber;

    private VoipEngine() {
    }

    private static void emit(int action, int arg1, int arg2, String json) {
        VoipClientWrapper.onVoIPEngineAction(action, arg1, arg2, json);
    }

    private static void emit(int action, int arg1, int arg2) {
        emit(action, arg1, arg2, null);
    }

    private static synchronized void run(Runnable task) {
        if (sThread == null) {
            sThread = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread t = new Thread(r, "VoipEngine");
                t.setDaemon(true);
                return t;
            });
        }
        sThread.execute(task);
    }

    /** Runs a step of the current call after the given delay, unless the call has ended by then. */
    private static void later(int generation, long delayMs, Runnable step) {
        sThread.schedule(() -> {
            if (generation == sCallGeneration) {
                step.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static boolean callExists() {
        return sCallState != VoipClientWrapper.CALL_STATE_IDLE;
    }

    private static boolean callActive() {
        return sCallState == VoipClientWrapper.CALL_STATE_ACTIVE || sCallState == VoipClientWrapper.CALL_STATE_HOLD;
    }

    private static void setCallState(int state) {
        sCallState = state;
        emit(CALL_STATE_CHANGED, state, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Engine
    // ---------------------------------------------------------------------------------------------

    public static void jniInitEngine(boolean debugMode) {
        run(() -> {
            sStarted = true;
            emit(ENGINE_STARTED, 0, 0);
        });
    }

    public static void jniSetAudioParams(int sampleRate, int framesPerBuffer) {
    }

    public static void jniDestroyEngine() {
        run(() -> {
            if (callExists()) {
                hangUp();
            }
            sStarted = false;
            emit(ENGINE_STOPPED, 0, 0);
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Call
    // ---------------------------------------------------------------------------------------------

    public static void jniStartCall(String sipUrl, String videoUrl) {
        startCall(sipUrl, false);
    }

    public static void jniStartCallWithMedia(String sipUrl, String videoUrl, int mediaType) {
        startCall(sipUrl, mediaType == VoipClientWrapper.MEDIA_TYPE_AUDIO);
    }

    private static void startCall(String sipUrl, boolean withAudio) {
        run(() -> {
            if (callExists()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_ALREADY_EXISTS, 0);
                return;
            }
            if (!sStarted || sipUrl == null || !SIP_URL.matcher(sipUrl).matches()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_INIT_FAILED, 0);
                emit(CALL_STATE_CHANGED, VoipClientWrapper.CALL_STATE_TERMINATED, 0);
                return;
            }
            final int generation = ++sCallGeneration;
            sWithAudio = withAudio;
            sMedia = 0;
            sHeld = false;
            sMuted = false;
            sSessionId = ++sLastSessionId;
            emit(CALL_STARTED, ACCOUNT_ID, 0);
            setCallState(VoipClientWrapper.CALL_STATE_TRYING);
            later(generation, STEP_MS, () -> setCallState(VoipClientWrapper.CALL_STATE_RINGING));
            later(generation, 2 * STEP_MS, () -> {
                setCallState(VoipClientWrapper.CALL_STATE_ACTIVE);
                if (sWithAudio) {
                    setMedia(VoipClientWrapper.MEDIA_TYPE_AUDIO, true);
                }
                onCallActive();
            });
        });
    }

    public static void jniEndCall() {
        run(() -> {
            if (!callExists()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_NOT_FOUND, 0);
            } else {
                hangUp();
            }
        });
    }

    private static void hangUp() {
        ++sCallGeneration;
        for (int type = VoipClientWrapper.MEDIA_TYPE_AUDIO; type <= VoipClientWrapper.MEDIA_TYPE_SCREEN_SHARING; type++) {
            if ((sMedia & type) != 0) {
                setMedia(type, false);
            }
        }
        setCallState(VoipClientWrapper.CALL_STATE_TERMINATING);
        setCallState(VoipClientWrapper.CALL_STATE_TERMINATED);
        sCallState = VoipClientWrapper.CALL_STATE_IDLE;
        onCallEnded();
        emit(CALL_HANGED_UP, ACCOUNT_ID, 0);
    }

    private static void setMedia(int type, boolean active) {
        if (active) {
            sMedia |= type;
        } else {
            sMedia &= ~type;
        }
        final int state = !active ? VoipClientWrapper.CALL_MEDIA_STATE_TERMINATED
                : sHeld ? VoipClientWrapper.CALL_MEDIA_STATE_HOLD : VoipClientWrapper.CALL_MEDIA_STATE_ACTIVE;
        emit(MEDIA_STATE_CHANGED, type, state);
    }

    public static void jniHoldCall(boolean hold) {
        run(() -> {
            if (!callActive()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_HOLD_FAILED, 0);
                return;
            }
            sHeld = hold;
            setCallState(hold ? VoipClientWrapper.CALL_STATE_HOLD : VoipClientWrapper.CALL_STATE_ACTIVE);
            for (int type = VoipClientWrapper.MEDIA_TYPE_AUDIO; type <= VoipClientWrapper.MEDIA_TYPE_SCREEN_SHARING; type++) {
                if ((sMedia & type) != 0) {
                    setMedia(type, true);
                }
            }
            emit(CALL_HELD, ACCOUNT_ID, 0);
        });
    }

    public static void jniMuteCall(boolean mute) {
        run(() -> {
            if (!callActive()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_MUTE_FAILED, 0);
                return;
            }
            sMuted = mute;
            emit(CALL_MUTED, ACCOUNT_ID, 0);
        });
    }

    public static void jniSendDtmf(String dtmf) {
        run(() -> {
            final int result;
            if (!callExists()) {
                result = VoipClientWrapper.ERR_CALL_NOT_FOUND;
            } else if (sCallState != VoipClientWrapper.CALL_STATE_ACTIVE) {
                result = VoipClientWrapper.ERR_CALL_NOT_ACTIVE;
            } else if (dtmf == null || !DTMF.matcher(dtmf).matches()) {
                result = VoipClientWrapper.ERR_INVALID_DTMF_CODE;
            } else {
                synchronized (sDtmfPlayed) {
                    sDtmfPlayed.append(dtmf);
                }
                result = VoipClientWrapper.ERR_NONE;
            }
            emit(DTMF_SENT, result, 0);
        });
    }

    public static void jniAddMedia(int mediaType) {
        run(() -> {
            if (mediaType != VoipClientWrapper.MEDIA_TYPE_AUDIO && mediaType != VoipClientWrapper.MEDIA_TYPE_SCREEN_SHARING) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_INVALID_MEDIA_TYPE, 0);
            } else if (!callActive()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_NOT_ACTIVE, 0);
            } else {
                setMedia(mediaType, true);
            }
        });
    }

    public static void jniRemoveMedia(int mediaType) {
        run(() -> {
            if ((sMedia & mediaType) == 0 || (mediaType != VoipClientWrapper.MEDIA_TYPE_AUDIO
                    && mediaType != VoipClientWrapper.MEDIA_TYPE_SCREEN_SHARING)) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_INVALID_MEDIA_TYPE, 0);
            } else {
                setMedia(mediaType, false);
            }
        });
    }

    public static long jniGetSessionId() {
        return sSessionId;
    }

    /** The DTMF digits the engine has played so far, as a phone line would hear them. */
    public static String dtmfPlayed() {
        synchronized (sDtmfPlayed) {
            return sDtmfPlayed.toString();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Real-time messages. The conference bridge stand-in joins the engine at these three points.
    // ---------------------------------------------------------------------------------------------

    /** The call has gone ACTIVE (engine thread): the conference bridge is to be created here. */
    private static void onCallActive() {
        sBridge = new ConferenceBridge(sSessionId, sCallingName, new ConferenceBridge.Callback() {
            public void onRtMessage(String text) { sendRtMessage(text); }
            public void onActiveSpeaker(int participantId, int level) { sendActiveSpeaker(participantId, level); }
            public void onDropped() { hangUp(); }
        });
    }
    private static ConferenceBridge sBridge;

    /** The call has ended (engine thread): the conference bridge is to be dropped here. */
    private static void onCallEnded() {
        if (sBridge != null) { sBridge.end(); sBridge = null; }
    }

    /** RT message text from the app (VoipClientWrapper.sendMessage): handed to the bridge here. */
    public static void jniSendMessage(String message) {
        run(() -> {
            if (!callActive()) {
                emit(SIP_ERROR, VoipClientWrapper.ERR_CALL_NOT_ACTIVE, 0);
            } else if (sBridge != null) { sBridge.onMessage(message); }
        });
    }

    /** Sends an RT message text from the conference to the app (engine thread or any thread). */
    static void sendRtMessage(String message) {
        emit(CALL_RT_MESSAGE, 0, 0, message);
    }

    /** Reports the level of an active speaker, VoipClientWrapper.ACTIVE_SPEAKER_SILENCE when silent. */
    static void sendActiveSpeaker(int participantId, int level) {
        emit(ACTIVE_SPEAKER, participantId, level);
    }

    // ---------------------------------------------------------------------------------------------
    // Audio settings
    // ---------------------------------------------------------------------------------------------

    public static void jniRememberPlayoutVolume() {
    }

    public static void jniAdjustPlayoutVolume(int value) {
        sPlayoutVolume = value;
    }

    public static CodecInfo[] jniGetAvailableCodecs() {
        return CODECS.clone();
    }

    public static void jniSetPreferredCodec(int codecId) {
        sPreferredCodec = (codecId >= 0 && codecId < CODECS.length) ? codecId : -1;
    }

    public static int jniGetPreferredCodec() {
        return sPreferredCodec;
    }

    public static CodecInfo jniGetActiveCodec() {
        return callActive() ? CODECS[Math.max(sPreferredCodec, 0)] : null;
    }

    public static void jniSetEcStatus(boolean enabled, int ecMode, int aecmMode, boolean cngEnabled) {
        sEcStatus = new EchoControlStatus(enabled, ecMode, aecmMode, cngEnabled);
    }

    public static EchoControlStatus jniGetEcStatus() {
        return new EchoControlStatus(sEcStatus);
    }

    public static void jniSetAgcStatus(boolean micAgcEnabled, boolean speakerAgcEnabled) {
        sAgcStatus = new AutoGainControlStatus(micAgcEnabled, speakerAgcEnabled);
    }

    public static AutoGainControlStatus jniGetAgcStatus() {
        return new AutoGainControlStatus(sAgcStatus);
    }

    public static void jniSetNsStatus(boolean enabled) {
        sNsEnabled = enabled;
    }

    public static boolean jniGetNsStatus() {
        return sNsEnabled;
    }

    public static void jniSetCallingNumber(String value) {
        sCallingNumber = value;
    }

    public static void jniSetCallingName(String value) {
        sCallingName = value;
    }
}
