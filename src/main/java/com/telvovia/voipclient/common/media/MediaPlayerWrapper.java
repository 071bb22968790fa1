/*
 * Drives one android media player through a small state machine and reports every change to a
 * single listener as a snapshot of state, position, duration and id. Each public command checks
 * the current state first and is ignored where it is not allowed, for example pause outside
 * PLAYING or seekTo while PREPARING. Preparation is asynchronous: playUrl and playRingtone stop at
 * PREPARING, and the prepared callback calls resume to start playback. One mState object is reused
 * for every snapshot, so the listener must copy it before the next report.
 */
package com.telvovia.voipclient.common.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

import com.telvovia.voipclient.common.utils.Log;

import java.io.IOException;

/**
 * Wraps one android MediaPlayer with its own state machine. The normal path is IDLE to PREPARING
 * to PLAYING, which can move to PAUSED or SEEKING and back. destroy returns it to IDLE. The
 * listener is told of each change. The player's callbacks may arrive on another thread than the
 * commands, so both run under this object's lock.
 */
public class MediaPlayerWrapper {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayerWrapper.class);

    /**
     * Created with the wrapper and released by destroy.
     */
    private final android.media.MediaPlayer mMediaPlayer = new android.media.MediaPlayer();
    private final MediaPlayerState mState = new MediaPlayerState();
    /**
     * Decides which commands are allowed; mState only mirrors it in reports.
     */
    private int mInternalState = MediaPlayerState.STATE_IDLE;
    /**
     * The URL for playUrl, null for ringtones, and cleared by destroy.
     */
    private String mInternalId = null;
    private final Listener mListener;
    private final android.media.MediaPlayer.OnPreparedListener mOnPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            // Moves PREPARING to PLAYING, so playback starts as soon as the source is ready.
            resume();
        }
    };
    private final android.media.MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new android.media.MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(android.media.MediaPlayer mp) {
            synchronized (MediaPlayerWrapper.this) {
                // A seek completion that arrives after another command has already left SEEKING is
                // ignored.
                if (mInternalState == MediaPlayerState.STATE_SEEKING) {
                    boolean isPlaying = false;
                    try {
                        isPlaying = mMediaPlayer.isPlaying();
                    } catch (final Exception e) {
                        LOGGER.e("onSeekComplete: failed to check player state", e);
                    }
                    // If isPlaying throws, isPlaying stays false and the seek ends in PAUSED.
                    setInternalState(isPlaying ? MediaPlayerState.STATE_PLAYING : MediaPlayerState.STATE_PAUSED);
                }
            }
        }
    };
    private final android.media.MediaPlayer.OnErrorListener mOnErrorListener = new android.media.MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            LOGGER.e("Error: " + what + ", extra: " + extra);
            // Returning false makes the android player call the completion listener next, so a
            // non-looping source normally ends in destroy after an error.
            return false;
        }
    };
    private final android.media.MediaPlayer.OnCompletionListener mOnCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            synchronized (MediaPlayerWrapper.this) {
                // A looping ringtone never completes, so only non-looping playback is torn down
                // here.
                if (!mp.isLooping()) {
                    destroy();
                }
            }
        }
    };

    public MediaPlayerWrapper(final Listener listener) {
        mListener = listener;
        // Playback goes to the voice call audio stream.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    private void setInternalState(final int state) {
        // Setting the current state again sends no report.
        if (mInternalState != state) {
            mInternalState = state;
            notifyListener();
        }
    }

    public synchronized void playUrl(final String url) {
        if (mInternalState == MediaPlayerState.STATE_IDLE) {
            // URL playback never loops, whatever looping setting an earlier ringtone used.
            mMediaPlayer.setLooping(false);
            try {
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.prepareAsync();
                mInternalId = url;
                setInternalState(MediaPlayerState.STATE_PREPARING);
            } catch (final Exception e) {
                LOGGER.e("playUrl: failed to play url: " + url, e);
                // A failed setDataSource or prepareAsync resets to IDLE and releases the player.
                destroy();
            }
        }
    }

    public synchronized void playRingtone(final AssetFileDescriptor descriptor, final boolean looping) {
        if (mInternalState == MediaPlayerState.STATE_IDLE) {
            mMediaPlayer.setLooping(looping);
            try {
                mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                mMediaPlayer.prepareAsync();
                mInternalId = null;
                setInternalState(MediaPlayerState.STATE_PREPARING);
            } catch (final Exception e) {
                LOGGER.e("playRingtone: failed to play ringtone", e);
                destroy();
            } finally {
                // The descriptor is closed here whether or not preparation started.
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (final IOException ignore) {
                    }
                }
            }
            // Reports even when nothing changed: after a failure destroy finds the state already
            // IDLE and stays silent, so this is the only IDLE report; on success it repeats the
            // PREPARING report.
            notifyListener();
        }
    }

    public synchronized void pause() {
        if (mInternalState == MediaPlayerState.STATE_PLAYING) {
            try {
                mMediaPlayer.pause();
                setInternalState(MediaPlayerState.STATE_PAUSED);
            } catch (final Exception e) {
                LOGGER.e("pause: failed to pause", e);
            }
        }
    }

    public synchronized void resume() {
        if ((mInternalState == MediaPlayerState.STATE_PREPARING) ||
                (mInternalState == MediaPlayerState.STATE_PAUSED)) {
            try {
                mMediaPlayer.start();
                setInternalState(MediaPlayerState.STATE_PLAYING);
            } catch (final Exception e) {
                LOGGER.e("resume: failed to start", e);
            }
        }
    }

    public synchronized void seekTo(final int msec) {
        if ((mInternalState == MediaPlayerState.STATE_PLAYING) ||
                (mInternalState == MediaPlayerState.STATE_PAUSED)) {
            try {
                // Targets below 1 are raised to 1, so seekTo(0) or seekTo(-500) both seek to 1 ms.
                mMediaPlayer.seekTo(Math.max(msec, 1));
                // Stays SEEKING until onSeekComplete chooses PLAYING or PAUSED.
                setInternalState(MediaPlayerState.STATE_SEEKING);
            } catch (final Exception e) {
                LOGGER.e("seekTo: failed to seekTo", e);
            }
        }
    }

    public synchronized void destroy() {
        mInternalId = null;
        // Switching to IDLE before release means the report carries position and duration 0
        // without querying the player.
        setInternalState(MediaPlayerState.STATE_IDLE);
        try {
            mMediaPlayer.release();
        } catch (final Exception e) {
            LOGGER.e("destroy: failed to release", e);
        }
    }

    public synchronized void requestState() {
        // Reports even when the state is unchanged, which MediaPlayer uses to refresh a stale
        // position after a seek.
        notifyListener();
    }

    private void notifyListener() {
        if (mListener != null) {
            int position = 0;
            int duration = 0;
            // Position and duration are read only in states where a source has been prepared;
            // other states report 0 for both, as does a read that throws.
            if ((mInternalState == MediaPlayerState.STATE_PLAYING) ||
                    (mInternalState == MediaPlayerState.STATE_PAUSED) ||
                    (mInternalState == MediaPlayerState.STATE_SEEKING)) {
                try {
                    position = mMediaPlayer.getCurrentPosition();
                } catch (final Exception e) {
                    LOGGER.e("notifyListener: failed to get position", e);
                }
                try {
                    duration = mMediaPlayer.getDuration();
                } catch (final Exception e) {
                    LOGGER.e("notifyListener: failed to get duration", e);
                }
            }
            mState.update(mInternalState, position, duration, mInternalId);
            mListener.onStateChanged(mState);
        }
    }

    public interface Listener {
        public abstract void onStateChanged(final MediaPlayerState state);
    }
}
