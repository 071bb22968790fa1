/*
 * Keeps one shared object that ties the app's voice audio session to Android audio focus, the
 * telephony call state and the AudioRouter. setAudioState switches the session on or off by
 * requesting or abandoning focus, activating or deactivating the router and registering the media
 * button receiver. Permanent focus loss, a failed activation, or the call state leaving idle while
 * the session is active are reported to listeners as interruptions, and router route changes are
 * forwarded to them. Listeners are held by weak reference, and any whose referent is gone is
 * skipped.
 */
package com.telvovia.voipclient.common.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telvovia.voipclient.common.receiver.MediaButtonReceiver;
import com.telvovia.voipclient.common.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Audio management utils.
 */
public class AudioManager {

    public interface Listener {
        void onRoutesUpdated(final int availableRoutes, final int currentRoute);
        void onInterrupted();
    }

    /**
     * Created lazily by getInstance, with no locking.
     */
    private static AudioManager sInstance = null;
    private final Context mContext;
    private final android.media.AudioManager mNativeAudioManager;
    private final TelephonyManager mTelephonyManager;
    private final Listeners<WeakReference<Listener>> mListeners;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance.
     */
    private final Handler mHandler;

    /**
     * True only between a granted focus request and the next deactivation; setAudioState compares
     * against it, so repeating the same value does nothing.
     */
    private boolean mIsAudioActive;

    private AudioManager(final Context context) {
        mListeners = new Listeners<WeakReference<Listener>>();
        mHandler = new Handler();
        mIsAudioActive = false;

        // The application context is kept, so the long-lived singleton holds no shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mNativeAudioManager = (android.media.AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // mPhoneStateListener is already set here even though it is declared lower down, because
        // Java runs field initialisers before the constructor body.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        AudioRouter.getInstance(mContext).addListener(mAudioRouterListener);
    }

    public static AudioManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AudioManager(context);
        }
        return sInstance;
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public void setAudioState(final boolean isAudioActive) {
        if (mIsAudioActive != isAudioActive) {
            if (isAudioActive) {
                // When focus is refused, the full deactivation still runs so focus, router and
                // media button registration end up reset, and listeners learn of it later through
                // the handler.
                if (!tryActivateAudioState()) {
                    deactivateAudioState();
                    postInterruptedEvent();
                }
            } else {
                deactivateAudioState();
            }
            // This passes the state reached after the attempt, so a refused activation passes
            // false rather than the requested true.
            MediaButtonReceiver.setInterceptMediaButton(mIsAudioActive);
        }
    }

    private boolean tryActivateAudioState() {
        if (requestAudioFocus()) {
            mIsAudioActive = true;
            AudioRouter.getInstance(mContext).activate();
            mNativeAudioManager.registerMediaButtonEventReceiver(new ComponentName(mContext, MediaButtonReceiver.class));
            return true;
        }
        return false;
    }

    private void deactivateAudioState() {
        mIsAudioActive = false;
        abandonAudioFocus();
        AudioRouter.getInstance(mContext).deactivate();
        mNativeAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(mContext, MediaButtonReceiver.class));
    }

    public AudioRouter getAudioRouter() {
        return AudioRouter.getInstance(mContext);
    }

    public android.media.AudioManager getNativeAudioManager() {
        return mNativeAudioManager;
    }

    /**
     * Abandoning first means each request starts with no focus held. While the call state is
     * ringing or off hook, focus is not requested at all and false is returned, so
     * setAudioState(true) fails and reports an interruption.
     */
    private boolean requestAudioFocus() {
        abandonAudioFocus();

        // Audio focus is requested only while there is no active phone call.
        return (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) ?
                mNativeAudioManager.requestAudioFocus(mAudioFocusChangeListener, android.media.AudioManager.STREAM_VOICE_CALL, android.media.AudioManager.AUDIOFOCUS_GAIN)
                == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED : false;
    }

    private void abandonAudioFocus() {
        mNativeAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Removing before posting keeps at most one pending run, so two quick interruptions produce
     * one onInterrupted per listener.
     */
    private void postInterruptedEvent() {
        mHandler.removeCallbacks(mInterruptedRunnable);
        mHandler.post(mInterruptedRunnable);
    }

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String ignored) {
            // Any non-idle state counts. Listeners are called at once rather than through the
            // handler, and the audio state is left for them to change.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (mIsAudioActive) {
                    for (final WeakReference<Listener> listenerRef : mListeners) {
                        final Listener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onInterrupted();
                        }
                    }
                }
            }
        }
    };

    private final android.media.AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Only permanent loss is handled; transient loss and regained focus fall through
            // unhandled.
            switch (focusChange) {
                case android.media.AudioManager.AUDIOFOCUS_LOSS:
                    if (mIsAudioActive) {
                        // The session is turned off before the event is posted, so listeners
                        // already see it inactive when onInterrupted runs.
                        setAudioState(false);
                        postInterruptedEvent();
                    }
                    break;
            }
        }
    };

    private final AudioRouter.Listener mAudioRouterListener = new AudioRouter.Listener() {
        @Override
        public void onRoutesUpdated(final int availableRoutes, final int currentRoute) {
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onRoutesUpdated(availableRoutes, currentRoute);
                }
            }
        }
    };

    private final Runnable mInterruptedRunnable = new Runnable() {
        @Override
        public void run() {
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        }
    };
}
