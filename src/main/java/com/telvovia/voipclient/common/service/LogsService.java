/*
 * Runs a background thread that reads the logcat main buffer, keeps the last 1000 lines containing
 * "freeconfcall", and serves them to bound clients through a binder offering getLogs and
 * clearLogs. The reader thread and the binder share one static lock that guards the line buffer
 * and the thread's stop flag. onCreate starts the reader and onDestroy stops it. After the last
 * client unbinds, the service stops itself one minute later unless a client has bound again by
 * then.
 */
package com.telvovia.voipclient.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.MemoryLeaksManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogsService extends Service {

    /**
     * Static, so the binder, the reader thread and onDestroy all use the same monitor; it guards
     * mAlive, the mLogs list and the whole clearLogs sequence.
     */
    private static Object LOCK_OBJECT = new Object();

    /**
     * Delay in milliseconds: 60 * 1000 = 60000, one minute between an unbind and the self-stop
     * check.
     */
    private static final int STOP_SERVICE_DELAY = 60 * 1000;

    private LogThread mLogThread = null;
    private Binder mBinder = null;
    /**
     * Set true in onBind and false in onUnbind; only the delayed stop runnable reads it.
     */
    private boolean mBound = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the stop runnable
     * runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mStopServiceRunnable = new Runnable() {
        public void run() {
            // If a client binds again within the minute, mBound is true again and the service
            // keeps running.
            if (!mBound) {
                stopSelf();
            }
        }
    };

    /**
     * Holds the service only weakly, so the thread does not keep a destroyed service reachable;
     * once the reference is cleared, isThreadAlive turns false and both loops in run exit.
     */
    private static class LogThread extends Thread {

        /**
         * Buffer cap: when 1000 lines are held, the oldest is dropped before each new line is
         * added.
         */
        private static final int MAX_LINES_COUNT = 1000;
        private boolean mAlive = true;
        private final LinkedList<String> mLogs = new LinkedList<String>();
        private final WeakReference<LogsService> mServiceRef;

        public LogThread(LogsService service) {
            mServiceRef = new WeakReference<LogsService>(service);
        }

        /**
         * Clears mAlive under the lock so both loops in run stop at their next check; the
         * interrupt can end a blocked read with InterruptedIOException, which run catches before
         * it re-checks the flag.
         */
        public void destroy() {
            synchronized (LOCK_OBJECT) {
                mAlive = false;
                interrupt();
            }
        }

        @Override
        public void run() {
            // Relaunches logcat whenever the read loop ends by interrupt, read error or end of
            // output, until a stop is requested.
            while (true) {
                synchronized (LOCK_OBJECT) {
                    if (!isThreadAlive()) {
                        break;
                    }
                }

                Process logcatProc = null;
                try {
                    // A launch failure ends the thread for good; unlike a read error, nothing
                    // relaunches logcat.
                    logcatProc = Runtime.getRuntime().exec("/system/bin/logcat -b main");
                } catch (Exception e) {
                    Log.e("LogsService::LogThread::run: Failed to launch logcat", e);
                    return;
                }

                BufferedReader logcatReader = null;
                try {

                    logcatReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
                    while (true) {

                        // Checked once per line, so a stop request takes effect after readLine
                        // returns.
                        synchronized (LOCK_OBJECT) {
                            if (!isThreadAlive()) {
                                break;
                            }
                        }

                        // A null line means logcat's output ended, so this loop is left and
                        // logcat is relaunched.
                        String logcatLine = logcatReader.readLine();

                        if (logcatLine != null) {
                            if (logcatLine.contains("freeconfcall")) {
                                synchronized (LOCK_OBJECT) {
                                    // Trims down to below the cap: with 1000 entries, index 0 is
                                    // removed to leave 999, and the add brings the count back to
                                    // 1000.
                                    while (mLogs.size() >= MAX_LINES_COUNT) {
                                        mLogs.remove(0);
                                    }
                                    mLogs.add(logcatLine);
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } catch (InterruptedIOException e) {
                    // Interrupted, ignore it and restart logcat
                } catch (Exception e) {
                    Log.e("LogsService::LogThread::run: Failed to read logcat output", e);
                } finally {
                    // Runs on every exit from the read loop, so each relaunch starts with a fresh
                    // logcat process and no open reader from the previous one.
                    if (logcatReader != null) {
                        try {
                            logcatReader.close();
                        } catch (IOException e1) {
                            // Ignore it
                        }
                        logcatReader = null;
                    }
                    if (logcatProc != null) {
                        logcatProc.destroy();
                        logcatProc = null;
                    }
                }
            }
        }

        private boolean isThreadAlive() {
            synchronized (LOCK_OBJECT) {
                // False once a stop was requested or the service has been garbage collected.
                return (mAlive && mServiceRef.get() != null);
            }
        }
    }

    /**
     * AIDL stub handed to clients; it reaches the service through a weak reference, so a binder
     * held by a client does not keep the service alive.
     */
    private static class Binder extends ILogsService.Stub {

        private final WeakReference<LogsService> mServiceRef;

        public Binder(LogsService service) {
            mServiceRef = new WeakReference<LogsService>(service);
        }

        @Override
        public List<String> getLogs() throws RemoteException {
            synchronized (LOCK_OBJECT) {
                LogsService service = (mServiceRef != null ? mServiceRef.get() : null);
                ArrayList<String> result = null;
                if (service != null) {
                    if (service.mLogThread != null) {
                        List<String> logs = service.mLogThread.mLogs;
                        result = new ArrayList<String>(logs.size());
                        for (int i = logs.size() - 1; i >= 0; i--) {
                            result.add(logs.get(i));
                        }
                    }
                }
                return result;
            }
        }

        @Override
        public void clearLogs() throws RemoteException {
            // The lock is held while logcat -c runs and is awaited, so the reader cannot append a
            // line between the device clear and the buffer clear.
            synchronized (LOCK_OBJECT) {
                Process clearProc = null;
                try {
                    clearProc = Runtime.getRuntime().exec("/system/bin/logcat -c");
                    clearProc.waitFor();
                } catch (Exception e) {
                    Log.e("LogsService: Failed to clear logs", e);
                    // If the clear command fails, the local buffer is left as it is.
                    return;
                } finally {
                    if (clearProc != null) {
                        clearProc.destroy();
                    }
                }
                LogsService service = (mServiceRef != null ? mServiceRef.get() : null);
                if (service != null) {
                    if (service.mLogThread != null) {
                        service.mLogThread.mLogs.clear();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MemoryLeaksManager.getInstance().monitorObject(this);
        // Each service instance starts its own reader; the thread fills mLogs until onDestroy
        // stops it.
        mLogThread = new LogThread(this);
        mLogThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinder != null) {
            mBinder = null;
        }
        if (mLogThread != null) {
            // Under the lock, so a concurrent getLogs sees either the running thread or null.
            synchronized (LOCK_OBJECT) {
                mLogThread.destroy();
                mLogThread = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        // One binder is reused for every bind during this instance's life.
        if (mBinder == null) {
            mBinder = new Binder(this);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        scheduleStopServiceTask();
        return super.onUnbind(intent);
    }

    private void scheduleStopServiceTask() {
        // Removing before posting keeps at most one pending stop, and each unbind restarts the
        // full minute.
        mHandler.removeCallbacks(mStopServiceRunnable);
        mHandler.postDelayed(mStopServiceRunnable, STOP_SERVICE_DELAY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills the process.
        return START_STICKY;
    }

    public static void startService(Context context) {
        // Switches to the application context so the caller's context, such as an activity, is not
        // used to start the service.
        context = context.getApplicationContext();
        context.startService(getLaunchIntent(context, null));
    }

    /**
     * The intent targets this service explicitly; the action is set only when it is non-null.
     */
    public static Intent getLaunchIntent(Context context, String action) {
        Intent intent = new Intent(context.getApplicationContext(), LogsService.class);
        if (action != null) {
            intent.setAction(action);
        }
        return intent;
    }

    public static void stopService(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context.getApplicationContext(), LogsService.class);
        context.stopService(intent);
    }
}
