/*
 * Chooses a gateway by timing a ping to each one on its own thread. doInBackground starts the
 * threads and waits on this class's own lock until every thread has reported through
 * onThreadComplete or the base task ends. It then logs each time, takes the lowest time under
 * TIMEOUT or optionally a random gateway, interrupts the threads and returns the list with the
 * choice. The 10 s task timeout bounds the whole search.
 */
package com.telvovia.voipclient.common.tasks;

import android.os.SystemClock;

import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

/**
 * Pings every gateway in parallel, one thread each, and picks the one whose ping process succeeded
 * first. The measured value is the wall time of the whole process, including spawning it and all 3
 * probes.
 */
public class FindGatewayWithBestPingTask extends AbsAsyncTask<Void, FindGatewayWithBestPingTask.Result> {

    public static interface Listener {
        void onPingResult(GatewayUrl[] gateways, GatewayUrl gatewayWithBestPing);
    }

    public static final int TIMEOUT = 10 * 1000; // msec, 10 sec
    private static final int TRIES_COUNT = 3;
    private static final int PING_UNKNOWN = Integer.MAX_VALUE;
    /**
     * Separate from the inherited mLock; the ping threads count completions under it.
     */
    private final Object mLock = new Object();
    private final boolean mTryRandom;
    private final GatewayUrl[] mGateways;
    private PingThread[] mThreads = null;
    private int mCompletedThreads = 0;

    public FindGatewayWithBestPingTask(GatewayUrl[] gateways, boolean tryRandom, AbsAsyncTask.Listener<Void, Result> listener) {
        super(listener);
        mGateways = gateways;
        mTryRandom = tryRandom;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Wakes doInBackground when the base task ends first, for example through the timeout or
        // cancel.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    @Override
    protected int getTimeout() {
        return TIMEOUT;
    }

    @Override
    protected Result doInBackground() {
        Result ret = null;

        if (mGateways != null && mGateways.length != 0) {
            mThreads = new PingThread[mGateways.length];
            startThreads();
            try {
                synchronized (mLock) {
                    // A single wait with no loop: it ends when the last thread reports, when
                    // onFinished notifies, or on interrupt. A thread whose ping process fails to
                    // start never reports, so then only the timeout or cancel ends the wait.
                    if (mCompletedThreads < mThreads.length) {
                        mLock.wait();
                    }
                }
            } catch (Exception e) {
                // Cancel and timeout call cancel(true) on the inner AsyncTask, which interrupts
                // this worker and lands here. By then the listener has already received the result
                // set by finish or cancel.
                stopThreads();
                return null;
            }

            // Print ping statistics
            Log.d("FindGatewayWithBestPingTask: Hosts ping statistic:");
            for (int i = 0; i < mThreads.length; i++) {
                final long ping = mThreads[i].getPing();
                Log.d("[" + mThreads[i].getHostUrl() + "]: " + ((ping == PING_UNKNOWN) ? "Unknown" : ping));
            }

            // Choose the host with the best ping
            GatewayUrl gatewayWithBestPing = getGatewayWithBestPing();
            if (gatewayWithBestPing == null && mTryRandom && mGateways.length > 0) {
                Log.d("FindGatewayWithBestPingTask: Chosing random host...");
                // Math.round favours middle entries. With 3 gateways, random()*2 lies in [0, 2):
                // it rounds to 0 for [0, 0.5), to 1 for [0.5, 1.5) and to 2 for [1.5, 2).
                int index = (int) Math.round(Math.random() * (mGateways.length - 1));
                gatewayWithBestPing = mGateways[index];
            }
            Log.d("FindGatewayWithBestPingTask: Chosen host: " + gatewayWithBestPing);
            // Interrupting the threads makes any ping still running throw from waitFor, so its
            // process is destroyed and the thread never reports.
            stopThreads();
            ret = new Result(mGateways, gatewayWithBestPing);
        }

        return ret;
    }

    private void startThreads() {
        stopThreads();
        for (int i = 0; i < mThreads.length; i++) {
            mThreads[i] = new PingThread(this, mGateways[i]);
            mThreads[i].start();
        }
    }

    private void stopThreads() {
        for (int i = 0; i < mThreads.length; i++) {
            if (mThreads[i] != null) {
                try {
                    mThreads[i].interrupt();
                } catch (Exception ignored) {
                }
                mThreads[i] = null;
            }
        }
    }

    private GatewayUrl getGatewayWithBestPing() {
        int index = -1;
        for (int i = 0; i < mThreads.length; i++) {
            // Strict > keeps the earliest index on ties. For times {1200, unknown, 800}, index
            // ends at 2 and 800 < 10000, so the third gateway wins. If all times are unknown, the
            // first entry has Integer.MAX_VALUE and null is returned.
            if (index == -1 || mThreads[index].getPing() > mThreads[i].getPing()) {
                index = i;
            }
        }

        if (index != -1 && mThreads[index].getPing() < TIMEOUT) {
            return mThreads[index].getHostUrl();
        }

        return null;
    }

    private void onThreadComplete() {
        synchronized (mLock) {
            mCompletedThreads++;
            // Notifies only when the last thread reports; the count is never reset, so each
            // instance supports a single run.
            if (mCompletedThreads == mThreads.length) {
                mLock.notify();
            }
        }
    }

    public static class Result {
        public final GatewayUrl[] mGateways;
        public final GatewayUrl mGatewayWithBestPing;

        public Result(GatewayUrl[] gateways, GatewayUrl gatewayWithBestPing) {
            mGateways = gateways;
            mGatewayWithBestPing = gatewayWithBestPing;
        }
    }

    private static class PingThread extends Thread {
        private final WeakReference<FindGatewayWithBestPingTask> mTaskRef;
        private final GatewayUrl mGateway;
        /**
         * Written by the ping thread and read by the task's worker, hence volatile; it stays
         * PING_UNKNOWN unless ping exits with status 0.
         */
        private volatile long mPing = PING_UNKNOWN;

        public PingThread(FindGatewayWithBestPingTask task, GatewayUrl gateway) {
            mTaskRef = new WeakReference<>(task);
            mGateway = gateway;
        }

        public long getPing() {
            return mPing;
        }

        public GatewayUrl getHostUrl() {
            return mGateway;
        }

        @Override
        public void run() {
            try {
                final long startTime = SystemClock.elapsedRealtime();
                // Sends TRIES_COUNT probes 0.2 s apart with a deadline of TIMEOUT / 1000 = 10 s.
                final ProcessBuilder processBuilder = new ProcessBuilder("ping", "-i 0.2", "-c", String.valueOf(TRIES_COUNT), "-w", String.valueOf(TIMEOUT / 1000), mGateway.getHost());
                final Process pingProcess = processBuilder.start();
                try {
                    if (pingProcess.waitFor() == 0) {
                        mPing = SystemClock.elapsedRealtime() - startTime;
                    }
                } finally {
                    // The process is destroyed whether waitFor returned or was interrupted.
                    pingProcess.destroy();
                }
                // The task is held weakly so the threads do not keep it alive; any exception,
                // including an interrupt, skips this report.
                final FindGatewayWithBestPingTask task = mTaskRef.get();
                if (task != null) {
                    task.onThreadComplete();
                }
            } catch (Exception ignored) {
            }
        }
    }

}
