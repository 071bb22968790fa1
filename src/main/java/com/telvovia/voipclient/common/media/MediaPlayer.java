/*
 * Gives callers a facade over a background media worker: each play, pause, resume, seek or state
 * request is packed into a pooled command and queued on a MediaPlayerThread, which drives the
 * player and reports state back through onStateChanged. That callback runs off the caller's
 * thread, so it copies the report into mInternalState under mLockObject and posts a runnable to
 * the Handler, which copies it again into mState and calls the weakly held listeners on the thread
 * that built this object. After destroy the object stops reporting and cannot be restarted. The
 * nested Instance class keeps one shared player and carries its listeners across recreations.
 */
package com.telvovia.voipclient.common.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaPlayer implements MediaPlayerThread.Listener {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayer.class);

    /**
     * Started in the constructor and stopped only by the destroy command, so each MediaPlayer owns
     * one worker thread for its whole life.
     */
    private final MediaPlayerThread mMediaPlayer = new MediaPlayerThread(this);
    /**
     * Written from the worker side when reports arrive, and read only under mLockObject.
     */
    private final MediaPlayerState mInternalState = new MediaPlayerState();
    /**
     * Written only on the Handler thread; it is the object handed to listeners and returned by
     * getState, so it changes in place after each notification.
     */
    private final MediaPlayerState mState = new MediaPlayerState();
    /**
     * Bound to the constructing thread's Looper, so that thread must have one and is where
     * listeners are called.
     */
    private final Handler mHandler = new Handler();
    private final Object mLockObject = new Object();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();

    private boolean mDestroyed = false;
    /**
     * Descriptors opened for ringtones, kept so destroy can close any that are still open.
     */
    private final ArrayList<AssetFileDescriptor> mDescriptors = new ArrayList<AssetFileDescriptor>();

    public MediaPlayer() {
        mMediaPlayer.start();
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public MediaPlayerState getState() {
        return mState;
    }

    public void playUrl(final String url) {
        mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_PLAY_URL, url));
    }

    public void playRingtone(final Context context, final int resourceId, final boolean looping) {
        // Opened on the caller's thread and handed to the worker; a null descriptor is only logged
        // and nothing is queued.
        final AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resourceId);
        if (descriptor != null) {
            mDescriptors.add(descriptor);
            mMediaPlayer.postCommand(
                    MediaPlayerThread.Command.obtainCommand(
                            MediaPlayerThread.Command.COMMAND_PLAY_RINGTONE,
                            new MediaPlayerThread.RingtoneData(descriptor, looping)));
        } else {
            LOGGER.e("playRingtone: failed to play ringtone: " + resourceId);
        }
    }

    public void pause() {
        mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_PAUSE, null));
    }

    public void resume() {
        mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_RESUME, null));
    }

    public void seekTo(final int msec) {
        // Values below 1 are raised to 1 ms by the wrapper.
        mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_SEEK_TO, msec));
    }

    public void requestState() {
        // Asks for a fresh snapshot even if nothing changed; it arrives through onStateChanged
        // like any other report.
        mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_REQUEST_STATE, null));
    }

    public void destroy() {
        // Setting mDestroyed and clearing listeners under the same lock as onStateChanged means
        // any later report is dropped, and removing the Handler's pending runnables stops
        // notifications already queued.
        synchronized (mLockObject) {
            mDestroyed = true;
            mListeners.clear();
            mHandler.removeCallbacksAndMessages(null);
            // The destroy command discards any commands still queued, so it is the next one the
            // worker runs.
            mMediaPlayer.postCommand(MediaPlayerThread.Command.obtainCommand(MediaPlayerThread.Command.COMMAND_DESTROY, null));
        }

        // Closed outside the lock; a failed close is ignored so the remaining descriptors are
        // still closed.
        for (AssetFileDescriptor descriptor : mDescriptors) {
            try {
                descriptor.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void onStateChanged(final MediaPlayerState state) {
        synchronized (mLockObject) {
            if (!mDestroyed) {
                boolean newStateRequested = false;
                // A report that leaves SEEKING with position 0 and a positive duration is stored
                // but not passed on, and a fresh state is requested instead. For example, after
                // seeking in a 5000 ms clip, a PLAYING report at 0 ms triggers requestState; the
                // follow-up, say PLAYING at 1200 ms, no longer follows SEEKING and is delivered.
                if ((mInternalState.getState() == MediaPlayerState.STATE_SEEKING) && (state.getState() != MediaPlayerState.STATE_SEEKING)) {
                    if ((state.getPosition() == 0) && (state.getDuration() > 0)) {
                        newStateRequested = true;
                        mInternalState.assign(state);
                        requestState();
                    }
                }
                if (!newStateRequested) {
                    mInternalState.assign(state);
                    // If several reports arrive before the runnable runs, each run reads the
                    // latest mInternalState, so listeners may see the newest state twice and miss
                    // the ones between.
                    mHandler.post(mNotifyListenerRunnable);
                }
            }
        }
    }

    private final Runnable mNotifyListenerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLockObject) {
                // Copying under the lock keeps onStateChanged from changing the state halfway
                // through delivery.
                mState.assign(mInternalState);
                for (WeakReference<Listener> listenerRef : mListeners) {
                    final Listener listener = listenerRef.get();
                    // Cleared weak references are skipped.
                    if (listener != null) {
                        listener.onStateChanged(MediaPlayer.this, mState);
                    }
                }
            }
        }
    };

    //==============================================================================================
    // Interfaces
    //==============================================================================================

    public static interface Listener {
        public abstract void onStateChanged(final MediaPlayer player, final MediaPlayerState state);
    }

    /**
     * Listeners registered with Instance also receive state changes from whichever player Instance
     * currently holds.
     */
    public static interface InstanceListener extends Listener {
        public abstract void onMediaPlayerCreated(final MediaPlayer player);

        public abstract void onMediaPlayerDestroyed();
    }

    //==============================================================================================
    // Instance
    //==============================================================================================

    public static class Instance {
        /**
         * Null until create, and null again after destroy.
         */
        private static MediaPlayer sMediaPlayer = null;
        private static final Listeners<WeakReference<InstanceListener>> sListeners = new Listeners<WeakReference<InstanceListener>>();

        private Instance() {
        }

        /**
         * A listener added while a player exists is attached to it at once; otherwise create
         * attaches it later.
         */
        public static void addListener(final InstanceListener listener) {
            Listeners.addWeakListener(listener, sListeners);
            if (sMediaPlayer != null) {
                sMediaPlayer.addListener(listener);
            }
        }

        public static void removeListener(final InstanceListener listener) {
            Listeners.removeWeakListener(listener, sListeners);
            if (sMediaPlayer != null) {
                sMediaPlayer.removeListener(listener);
            }
        }

        public static MediaPlayer create() {
            // Any previous player is destroyed first, with its destroyed callbacks, so listeners
            // see destroyed before created.
            destroy();
            sMediaPlayer = new MediaPlayer();
            for (WeakReference<InstanceListener> listenerRef : sListeners) {
                final InstanceListener listener = listenerRef.get();
                if (listener != null) {
                    sMediaPlayer.addListener(listener);
                }
            }
            // Every live listener is attached before any of them is told of creation.
            for (WeakReference<InstanceListener> listenerRef : sListeners) {
                final InstanceListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onMediaPlayerCreated(sMediaPlayer);
                }
            }
            return sMediaPlayer;
        }

        public static void destroy() {
            // Does nothing, and sends no callback, when no player exists.
            if (sMediaPlayer != null) {
                sMediaPlayer.destroy();
                sMediaPlayer = null;
                for (WeakReference<InstanceListener> listenerRef : sListeners) {
                    final InstanceListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onMediaPlayerDestroyed();
                    }
                }
            }
        }

        public static MediaPlayer get() {
            return sMediaPlayer;
        }
    }
}
