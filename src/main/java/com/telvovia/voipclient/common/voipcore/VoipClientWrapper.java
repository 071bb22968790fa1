/*
 * Wraps a native VoIP library behind a single Java instance and turns its events into Java
 * listener callbacks. Creating the instance loads the shared library and records success in
 * mInitialized. Every public method forwards to a private native method only while that flag is
 * true; otherwise it does nothing or returns null, -1, false or 0. Native code reports events
 * through the static onVoIPEngineAction, which wraps them in ActionData and posts them to
 * mHandler. The handler then calls the matching Listener method on each registered listener that
 * has not been garbage-collected.
 */
package com.telvovia.voipclient.common.voipcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Build;
import com.telvovia.voipclient.common.utils.Hardware;
import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

public class VoipClientWrapper {

    public static final int ACTIVE_SPEAKER_SILENCE = 0xFFFFFFF;

    public static final int VOLUME_NORMAL = 0;
    public static final int VOLUME_HALF = 1;

    public static final int MEDIA_TYPE_NONE = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_SCREEN_SHARING = 2;

    /**
     * Error codes start at 1, with ERR_NONE meaning no error, so 0 is not among them; they reach
     * listeners through onVoipError and onDTMFSent as plain ints.
     */
    public static final int ERR_NONE = 1;
    public static final int ERR_CALL_ALREADY_EXISTS = 2;
    public static final int ERR_CALL_NOT_FOUND = 3;
    public static final int ERR_CALL_NOT_ACTIVE = 4;
    public static final int ERR_CALL_INIT_FAILED = 5;
    public static final int ERR_MUTE_FAILED = 6;
    public static final int ERR_CALL_HOLD_FAILED = 7;
    public static final int ERR_INVALID_DTMF_CODE = 8;
    public static final int ERR_INVALID_MEDIA_TYPE = 9;
    public static final int ERR_NETWORK_ERROR = 10;
    public static final int ERR_DISCARDED = 11;

    public static final int CALL_STATE_IDLE = 0;
    public static final int CALL_STATE_TRYING = 1;
    public static final int CALL_STATE_RINGING = 2;
    public static final int CALL_STATE_HOLD = 3;
    public static final int CALL_STATE_ACTIVE = 4;
    public static final int CALL_STATE_CONGESTION = 5;
    public static final int CALL_STATE_TERMINATING = 6;
    public static final int CALL_STATE_TERMINATED = 7;

    /**
     * HOLD (3) and ACTIVE (4) match the CALL_STATE values, but TERMINATING and TERMINATED are 5
     * and 6 here against 6 and 7 there, so media states and call states cannot be compared against
     * each other's constants.
     */
    public static final int CALL_MEDIA_STATE_ACTIVE = 4;
    public static final int CALL_MEDIA_STATE_HOLD = 3;
    public static final int CALL_MEDIA_STATE_TERMINATING = 5;
    public static final int CALL_MEDIA_STATE_TERMINATED = 6;

    /**
     * The only message code the handler recognises; the kind of event travels inside ActionData
     * instead.
     */
    private static final int MSG_ACTION = 0;

    /**
     * Action codes are matched against the action int that native code passes to
     * onVoIPEngineAction; any other value reaches the default branch in the handler.
     */
    private static final int ACTION_ON_SIP_ENGINE_STARTED = 0;
    private static final int ACTION_ON_SIP_ENGINE_STOPPED = 1;
    private static final int ACTION_ON_CALL_STARTED = 2;
    private static final int ACTION_ON_CALL_HANGED_UP = 3;
    private static final int ACTION_ON_CALL_HELD = 4;
    private static final int ACTION_ON_CALL_MUTED = 5;
    private static final int ACTION_ON_DTMF_SENT = 6;
    private static final int ACTION_ON_CALL_STATE_CHANGED = 7;
    private static final int ACTION_ON_CALL_RT_MESSAGE = 8;
    private static final int ACTION_ON_MEDIA_STATE_CHANGED = 9;
    private static final int ACTION_ON_ACTIVE_SPEAKER = 10;
    private static final int ACTION_ON_SIP_ERROR = 11;

    /**
     * Created eagerly when the class is initialised, so the library load in the constructor
     * happens once, on the first thread that touches this class.
     */
    private final static VoipClientWrapper INSTANCE = new VoipClientWrapper();

    /**
     * Written only by the constructor during class initialisation, so every thread sees its final
     * value; it stays false for the life of the process if the library failed to load.
     */
    private boolean mInitialized = false;
    /**
     * Only weak references are stored, so a listener collected by the garbage collector returns
     * null from get() and is skipped rather than kept alive.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * singleton, so every listener callback runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages already queued are dropped when the library is not loaded, which matches
            // the guard in onVoIPEngineAction.
            if (!mInitialized) {
                return;
            }

            switch (msg.what) {
                case MSG_ACTION: {
                    // Every MSG_ACTION message is built by onVoIPEngineAction with an ActionData
                    // object, which is what makes this cast hold.
                    final ActionData data = (ActionData) msg.obj;
                    switch (data.mAction) {
                        // Each branch walks the listener list the same way. Single-int callbacks
                        // get mArg1, the media-state and active-speaker callbacks also get mArg2,
                        // and only the RT message callback gets mObj.
                        case ACTION_ON_SIP_ENGINE_STARTED: {
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onVoipEngineStarted();
                                }
                            }
                            break;
                        }
                        case ACTION_ON_SIP_ENGINE_STOPPED: {
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onVoipEngineStopped();
                                }
                            }
                            break;
                        }
                        case ACTION_ON_CALL_STARTED:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onCallStarted(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_CALL_HANGED_UP:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onCallHangedUp(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_CALL_HELD:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onCallHeld(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_CALL_MUTED:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onCallMuted(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_DTMF_SENT:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onDTMFSent(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_CALL_STATE_CHANGED:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onCallStateChanged(data.mArg1);
                                }
                            }
                            break;
                        case ACTION_ON_CALL_RT_MESSAGE:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    // mObj holds the jsonData String handed over by native code,
                                    // so the cast matches; it is null if native code passed null.
                                    l.onCallRtMessage((String) data.mObj);
                                }
                            }
                            break;
                        case ACTION_ON_MEDIA_STATE_CHANGED:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    // mediaType comes from arg1 and mediaState from arg2, for
                                    // comparison with the MEDIA_TYPE and CALL_MEDIA_STATE
                                    // constants.
                                    l.onMediaStateChanged(data.mArg1, data.mArg2);
                                }
                            }
                            break;
                        case ACTION_ON_ACTIVE_SPEAKER:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    // participantId comes from arg1 and activityLevel from arg2.
                                    l.onActiveSpeaker(data.mArg1, data.mArg2);
                                }
                            }
                            break;
                        case ACTION_ON_SIP_ERROR:
                            for (WeakReference<Listener> listener : mListeners) {
                                final Listener l = listener.get();
                                if (l != null) {
                                    l.onVoipError(data.mArg1);
                                }
                            }
                            break;
                        default: {
                            // An unknown action code reaches Assert.ASSERT, and no listener is
                            // called for it.
                            Assert.ASSERT();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Private, so getInstance is the only way to reach the wrapper.
     */
    private VoipClientWrapper() {
        // loadLibrary throws UnsatisfiedLinkError, an Error rather than an Exception, when the
        // library is missing or cannot be linked. Catching both leaves mInitialized false, and the
        // whole wrapper becomes a no-op instead of crashing.
        try {
            System.loadLibrary("voip_client_shared");
            mInitialized = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("Unable to load VoIP library: ", e);
        }
    }

    /**
     * Callbacks arrive on the handler's thread in the order native code reported them. The int
     * passed to the call-related methods is the arg1 value from native code, forwarded unchanged.
     */
    public interface Listener {
        /**
         * This callback will be called when VoIP engine has been started
         */
        void onVoipEngineStarted();

        /**
         * This callback will be called when VoIP engine has been stopped
         */
        void onVoipEngineStopped();

        /**
         * This callback will be called when newCall has been created
         */
        void onCallStarted(int accountId);

        /**
         * This callback will be called when newCall has been ended
         */
        void onCallHangedUp(int accountId);

        /**
         * This callback will be called when held state for newCall is changed
         */
        void onCallHeld(int accountId);

        /**
         * This callback will be called when microphone for newCall is muted
         */
        void onCallMuted(int accountId);

        /**
         * This callback will be called when DTMF code completed with given result
         */
        void onDTMFSent(int result);

        /**
         * Called when the newCall state is changed
         */
        void onCallStateChanged(int callState);

        /**
         * Called when we receive RT message from server for given newCall
         */
        void onCallRtMessage(String message);

        /**
         * Raised when the media state of a newCall changed
         */
        void onMediaStateChanged(int mediaType, int mediaState);

        /**
         * Called if most active speaker changes
         */
        void onActiveSpeaker(int participantId, int activityLevel);

        /**
         * Called when error occurs
         */
        void onVoipError(int errorCode);
    }

    /**
     * Returns true if the native VoIP library has been loaded
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Registers new event listener
     */
    public void addListener(Listener listener) {
        // Only a weak reference is kept, so the caller must hold its own strong reference to the
        // listener, or it may be collected and silently stop receiving events.
        Listeners.addWeakListener(listener, mListeners);
    }

    /**
     * Removes event listener
     */
    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Returns global instance
     */
    public static VoipClientWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes engine
     */
    public void initEngine(Context context) {
        // Initialises the engine with the build's debug flag first, then passes it the device's
        // audio sample rate and frames per buffer, as read from Hardware for the given context.
        if (mInitialized) {
            jniInitEngine(Build.isDebugMode());
            int audioSamplesRate = Hardware.getAudioSamplesRate(context);
            int audioFramesPerBuffer = Hardware.getAudioFramesPerBuffer(context);
            jniSetAudioParams(audioSamplesRate, audioFramesPerBuffer);
        }
    }

    /**
     * Destroys the engine
     */
    public void destroyEngine() {
        if (mInitialized) {
            jniDestroyEngine();
        }
    }

    /**
     * Starts call with the given address
     */
    public void startCall(String sipUrl, String videoUrl) {
        if (mInitialized) {
            // Ensures a non-empty videoUrl ends in a slash, for example media/video becomes
            // media/video/ while media/video/ is left alone. A null or empty value is passed
            // through untouched.
            if (!TextUtils.isEmpty(videoUrl)) {
                if (!videoUrl.endsWith("/")) {
                    videoUrl = videoUrl + "/";
                }
            }
            jniStartCall(sipUrl, videoUrl);
        }
    }

    /**
     * Starts call with the given address
     */
    public void startCallWithAudio(String sipUrl, String videoUrl) {
        if (mInitialized) {
            if (!TextUtils.isEmpty(videoUrl)) {
                if (!videoUrl.endsWith("/")) {
                    videoUrl = videoUrl + "/";
                }
            }
            // Unlike startCall, this goes through jniStartCallWithMedia and asks for
            // MEDIA_TYPE_AUDIO explicitly, after the same trailing-slash handling.
            jniStartCallWithMedia(sipUrl, videoUrl, MEDIA_TYPE_AUDIO);
        }
    }

    /**
     * Ends call
     */
    public void endCall() {
        if (mInitialized) {
            jniEndCall();
        }
    }

    /**
     * Changes held state for newCall
     */
    public void holdCall(boolean holdCall) {
        if (mInitialized) {
            jniHoldCall(holdCall);
        }
    }

    /**
     * Changes microphone state for newCall
     */
    public void muteCall(boolean muteCall) {
        if (mInitialized) {
            jniMuteCall(muteCall);
        }
    }

    /**
     * Sends DTMF for newCall
     */
    public void sendDtmf(String dtmf) {
        if (mInitialized) {
            jniSendDtmf(dtmf);
        }
    }

    /**
     * Explicitly remember playout volume
     */
    public void rememberPlayoutVolume() {
        if (mInitialized) {
            jniRememberPlayoutVolume();
        }
    }

    /**
     * Adjusts playout volume for the newCall (VOLUME_NORMAL or VOLUME_HALF)
     */
    public void adjustPlayoutVolume(int value) {
        // The value is forwarded without checking, so a value other than VOLUME_NORMAL or
        // VOLUME_HALF reaches native code as is.
        if (mInitialized) {
            jniAdjustPlayoutVolume(value);
        }
    }

    /**
     * Returns array of available codecs
     */
    public CodecInfo[] getAvailableCodecs() {
        // Returns null when the library is not loaded, so callers must check before iterating.
        return mInitialized ? jniGetAvailableCodecs() : null;
    }

    /**
     * Sets preferred codec
     */
    public void setPreferredCodec(int codecId) {
        if (mInitialized) {
            jniSetPreferredCodec(codecId);
        }
    }

    /**
     * Gets preferred codec
     */
    public int getPreferredCodec() {
        // -1 is the result when the library is not loaded.
        return mInitialized ? jniGetPreferredCodec() : -1;
    }

    /**
     * Gets active codec
     */
    public CodecInfo getActiveCodec() {
        return mInitialized ? jniGetActiveCodec() : null;
    }

    /**
     * Sets Echo Control status
     */
    public void setEchoControlStatus(EchoControlStatus status) {
        if (mInitialized) {
            // When the library is loaded, status must not be null, because its four getters are
            // called before the native call. When the library is not loaded, any value, null
            // included, is ignored.
            jniSetEcStatus(status.isEcEnabled(), status.getEcMode(),
                    status.getAecmMode(), status.isCngEnabled());
        }
    }

    /**
     * Gets Echo Control status
     */
    public EchoControlStatus getEchoControlStatus() {
        // null signals that the library is not loaded.
        return mInitialized ? jniGetEcStatus() : null;
    }

    /**
     * Sets Auto Gain Control status
     */
    public void setAutoGainControlStatus(AutoGainControlStatus status) {
        if (mInitialized) {
            // Same rule as the echo control setter: status must be non-null once the library is
            // loaded, since both flags are read from it.
            jniSetAgcStatus(status.isMicAgcEnabled(), status.isSpeakerAgcEnabled());
        }
    }

    /**
     * Gets Auto Gain Control status
     */
    public AutoGainControlStatus getAutoGainControlStatus() {
        return mInitialized ? jniGetAgcStatus() : null;
    }

    /**
     * Sets Noise Suppression status
     */
    public void setNoiseSuppressionStatus(boolean enabled) {
        if (mInitialized) {
            jniSetNsStatus(enabled);
        }
    }

    /**
     * Gets Noise Suppression status
     */
    public boolean getNoiseSuppressionStatus() {
        // Returns false when the library is not loaded, which callers cannot tell apart from noise
        // suppression being off.
        return mInitialized ? jniGetNsStatus() : false;
    }

    /**
     * Sets Display Calling Number header
     */
    public void setCallingNumber(String value) {
        if (mInitialized) {
            jniSetCallingNumber(value);
        }
    }

    /**
     * Sets Display Calling Name header
     */
    public void setCallingName(String value) {
        if (mInitialized) {
            jniSetCallingName(value);
        }
    }

    /**
     * Sends instant messages
     */
    public void sendMessage(String message) {
        if (mInitialized) {
            jniSendMessage(message);
        }
    }

    /**
     * Gets session id
     */
    public long getSessionId() {
        // 0 is the result when the library is not loaded.
        return mInitialized ? jniGetSessionId() : 0;
    }

    /**
     * Adds media
     */
    public void addMedia(int mediaType) {
        if (mInitialized) {
            jniAddMedia(mediaType);
        }
    }

    /**
     * Removes media
     */
    public void removeMedia(int mediaType) {
        if (mInitialized) {
            jniRemoveMedia(mediaType);
        }
    }

    /**
     * Called from native code; posts the engine event to the handler thread
     */
    public static void onVoIPEngineAction(int action, int arg1, int arg2, String jsonData) {

        // Called by native code, possibly on a thread of its own. Handler.sendMessage can be
        // called from any thread, so listener work moves to the handler's thread here. The flag is
        // checked again when the message is dispatched.
        if (VoipClientWrapper.getInstance().mInitialized) {
            // obtainMessage takes a Message from the shared pool and targets it at mHandler.
            final Message msg = getInstance().mHandler.obtainMessage();
            msg.what = MSG_ACTION;
            // The JSON string travels as the untyped mObj and is only cast back to String in the
            // RT message branch.
            msg.obj = new ActionData(action, arg1, arg2, jsonData);
            getInstance().mHandler.sendMessage(msg);
        }
    }

    /**
     * Immutable carrier for one engine event between onVoIPEngineAction and the handler; its
     * fields are read directly by the outer class.
     */
    private static class ActionData {

        private final int mAction;
        private final int mArg1;
        private final int mArg2;
        private final Object mObj;

        public ActionData(int action, int arg1, int arg2, Object obj) {
            mAction = action;
            mArg1 = arg1;
            mArg2 = arg2;
            mObj = obj;
        }

        @Override
        public String toString() {
            // Joins the four values with commas, for example action 7 with args 4 and 0 and no
            // data gives 7, 4, 0, null.
            return mAction + ", " + mArg1 + ", " + mArg2 + ", " + mObj;
        }
    }

    /**
     * These are bound against the library loaded in the constructor. Calling one when loading
     * failed would throw UnsatisfiedLinkError, which is why every public method checks
     * mInitialized first.
     */
    private native void jniInitEngine(boolean debugMode);
    private native void jniDestroyEngine();

    private native void jniStartCall(String sipUrl, String videoUrl);
    private native void jniStartCallWithMedia(String sipUrl, String videoUrl, int mediaType);
    private native void jniEndCall();
    private native void jniHoldCall(boolean holdCall);
    private native void jniMuteCall(boolean muteCall);
    private native void jniSendDtmf(String dtmf);

    private native void jniRememberPlayoutVolume();
    private native void jniAdjustPlayoutVolume(int value);

    private native CodecInfo[] jniGetAvailableCodecs();
    private native void jniSetPreferredCodec(int codecId);
    private native int jniGetPreferredCodec();
    private native CodecInfo jniGetActiveCodec();

    private native void jniSetEcStatus(boolean enabled, int ecMode, int aecmMode, boolean cngEnabled);
    private native EchoControlStatus jniGetEcStatus();
    private native void jniSetAgcStatus(boolean micAgcEnabled, boolean speakerAgcEnabled);
    private native AutoGainControlStatus jniGetAgcStatus();
    private native void jniSetNsStatus(boolean enabled);
    private native boolean jniGetNsStatus();

    /**
     * Called from initEngine right after jniInitEngine, with values taken from Hardware.
     */
    private native void jniSetAudioParams(int audioSamplesRate, int audioFramesPerBuffer);

    private native void jniSetCallingNumber(String value);
    private native void jniSetCallingName(String value);

    private native void jniSendMessage(String message);

    private native long jniGetSessionId();

    private native void jniAddMedia(int mediaType);
    private native void jniRemoveMedia(int mediaType);

}
