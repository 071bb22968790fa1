/*
 * Runs media playback on a dedicated thread fed by a queue of commands. Callers on any thread
 * build commands with obtainCommand and enqueue them with postCommand; run takes them in order,
 * applies each to a MediaPlayerWrapper it creates on this thread, and forwards the wrapper's
 * reports to the listener given at construction. The queue and the command pool share one static
 * lock, so all instances are guarded by the same monitor. Posting destroy drops everything queued
 * before it, and running it ends the loop, after which the player is destroyed.
 */
package com.telvovia.voipclient.common.media;

import android.content.res.AssetFileDescriptor;

import com.telvovia.voipclient.common.utils.Log;

import java.util.ArrayList;

public class MediaPlayerThread extends Thread {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayerThread.class);
    /**
     * Static, so it guards the shared command pool as well as each instance's queue, and it is
     * also the monitor run waits on.
     */
    private static final Object LOCK_OBJECT = new Object();

    private final ArrayList<Command> mCommands = new ArrayList<Command>();
    private final Listener mListener;
    /**
     * Called on whatever thread the wrapper reports from, including player callback threads.
     */
    private final MediaPlayerWrapper.Listener mMediaPlayerWrapperListener = new MediaPlayerWrapper.Listener() {
        @Override
        public void onStateChanged(final MediaPlayerState state) {
            if (mListener != null) {
                mListener.onStateChanged(state);
            }
        }
    };

    public MediaPlayerThread(final Listener listener) {
        mListener = listener;
    }

    /**
     * Pooled commands go back to the pool; one allocated outside the pool is only reset.
     */
    private void discardAllCommands() {
        synchronized (LOCK_OBJECT) {
            while (!mCommands.isEmpty()) {
                final Command command = mCommands.remove(0);
                command.recycle();
            }
        }
    }

    public void postCommand(final Command command) {
        synchronized (LOCK_OBJECT) {
            // Pending commands are dropped before destroy is queued, so destroy runs next and
            // nothing queued earlier plays. Calling discardAllCommands while already holding the
            // lock works because Java monitors are reentrant.
            if (command.mCommandId == Command.COMMAND_DESTROY) {
                discardAllCommands();
            }
            mCommands.add(command);
            // Wakes run if it is waiting on the empty queue.
            LOCK_OBJECT.notify();
        }
    }

    @Override
    public void run() {
        // Created here so every call on the player comes from this thread.
        final MediaPlayerWrapper player = new MediaPlayerWrapper(mMediaPlayerWrapperListener);
        boolean isAlive = true;

        while (isAlive) {
            // A fresh local copy, so the pooled item can be freed before the command runs.
            final Command command = new Command();
            synchronized (LOCK_OBJECT) {
                if (mCommands.isEmpty()) {
                    try {
                        // The continue below rechecks the queue after any wake-up, including
                        // spurious ones; an interrupt ends the loop instead.
                        LOCK_OBJECT.wait();
                    } catch (final InterruptedException e) {
                        isAlive = false;
                    }
                    continue;
                } else {
                    final Command item = mCommands.remove(0);
                    command.assign(item);
                    // Returns the pooled slot at once, so a slow command does not hold one of the
                    // ten slots.
                    item.recycle();
                }
            }

            try {
                switch (command.mCommandId) {
                    case Command.COMMAND_PLAY_URL: {
                        // Commands whose data has the wrong type are skipped without a log.
                        if (command.mData instanceof String) {
                            final String url = (String) command.mData;
                            player.playUrl(url);
                        }
                        break;
                    }
                    case Command.COMMAND_PLAY_RINGTONE: {
                        if (command.mData instanceof RingtoneData) {
                            player.playRingtone(((RingtoneData) command.mData).mDescriptor, ((RingtoneData) command.mData).mLooping);
                        }
                        break;
                    }
                    case Command.COMMAND_PAUSE: {
                        player.pause();
                        break;
                    }
                    case Command.COMMAND_RESUME: {
                        player.resume();
                        break;
                    }
                    case Command.COMMAND_SEEK_TO: {
                        if (command.mData instanceof Integer) {
                            player.seekTo((Integer) command.mData);
                        }
                        break;
                    }
                    case Command.COMMAND_REQUEST_STATE: {
                        player.requestState();
                        break;
                    }
                    case Command.COMMAND_DESTROY: {
                        isAlive = false;
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception from one command is logged and the loop moves on to the next.
                LOGGER.e("Error: ", e);
            }
        }

        // Reached on destroy or interrupt; commands posted after this are discarded and never run.
        player.destroy();
        discardAllCommands();
    }

    public static class RingtoneData {
        public final AssetFileDescriptor mDescriptor;
        public final boolean mLooping;

        public RingtoneData(final AssetFileDescriptor descriptor,
                            final boolean looping) {
            mDescriptor = descriptor;
            mLooping = looping;
        }
    }

    public static class Command {
        public static final int COMMAND_PLAY_URL = 0;
        public static final int COMMAND_PLAY_RINGTONE = 1;
        public static final int COMMAND_PAUSE = 2;
        public static final int COMMAND_RESUME = 3;
        public static final int COMMAND_SEEK_TO = 4;
        public static final int COMMAND_REQUEST_STATE = 5;
        public static final int COMMAND_DESTROY = 6;

        /**
         * When all ten pooled commands are in use, for example ten queued and not yet taken, the
         * eleventh obtainCommand allocates a new one, which recycle later resets but never adds to
         * the pool.
         */
        private static final int MAX_POOL_SIZE = 10;
        private static final Command[] sCommandsPool = new Command[MAX_POOL_SIZE];

        private boolean mIsInUse = false;

        public int mCommandId = 0;
        public Object mData = null;

        static {
            for (int i = 0; i < sCommandsPool.length; ++i) {
                sCommandsPool[i] = new Command();
            }
        }

        public static Command obtainCommand(final int commandId,
                                            final Object data) {
            Command command = null;
            synchronized (LOCK_OBJECT) {
                for (int i = 0; i < sCommandsPool.length; ++i) {
                    // Only claiming a slot is locked; the id and data are set after the lock is
                    // released, before the command is posted.
                    if (!sCommandsPool[i].mIsInUse) {
                        command = sCommandsPool[i];
                        command.mIsInUse = true;
                        break;
                    }
                }
            }
            if (command == null) {
                command = new Command();
            }
            command.mCommandId = commandId;
            command.mData = data;
            return command;
        }

        public void assign(final Command command) {
            synchronized (LOCK_OBJECT) {
                // Copies the in-use flag as well; for the local copy in run the flag does not
                // affect the pool.
                mIsInUse = command.mIsInUse;
                mCommandId = command.mCommandId;
                mData = command.mData;
            }
        }

        public void recycle() {
            synchronized (LOCK_OBJECT) {
                // Clearing mData drops the reference to the payload, such as a ringtone
                // descriptor.
                mIsInUse = false;
                mCommandId = 0;
                mData = null;
            }
        }
    }

    public static interface Listener {
        public abstract void onStateChanged(final MediaPlayerState state);
    }
}
