/*
 * Runs one unit of background work on Android's AsyncTask, with a lifecycle driven from the main
 * thread: construction, execute, cancel and finish must all happen there. execute() hands the
 * inner AsyncTask to a shared executor. Its onPreExecute registers the task in AsyncTasksPool and
 * schedules a timeout, then the worker calls the subclass's doInBackground. onPostExecute,
 * cancel() and the timeout all end in finishTask, which takes effect once: it wakes threads
 * blocked on mLock, cancels the inner task, removes it from the pool and posts one callback to the
 * weakly held listener.
 */
package com.telvovia.voipclient.common.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Uuid;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public abstract class AbsAsyncTask<Progress, Result> {
    /**
     * Delay before onTimeout fires unless getTimeout is overridden: 45 * 1000 = 45000 ms.
     */
    public static final int DEFAULT_TIMEOUT = 45 * 1000; // msec, 45 sec
    public static final long INVALID_ID = 0;

    /**
     * If this flag is set the listeners will be notified if the task was cancelled
     */
    private static final int FLAG_NOTIFY_LISTENERS_IF_CANCELLED = 1;
    /**
     * Key under which AsyncTasksPool finds and removes this task.
     */
    private final long mId = Uuid.genAbsIntUuid();
    private final Object mTag;
    private final int mFlags;
    private final InternalAsyncTask mTask = new InternalAsyncTask();
    /**
     * The no-argument Handler binds to the constructing thread's looper, which the constructor
     * asserts is the main thread, so the timeout and finish callbacks run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Held weakly so a pending task does not keep its listener alive; a collected listener simply
     * gets no callback.
     */
    private WeakReference<Listener<Progress, Result>> mListenerRef = null;
    private boolean mIsFinished = false;
    private boolean mIsCancelled = false;
    private Result mResult = null;
    /**
     * Guards mIsFinished for threads blocked in waitForFinish; finishTask sets the flag and calls
     * notifyAll while holding it.
     */
    protected final Object mLock = new Object();
    /**
     * Posted rather than called directly, so the listener runs after finishTask has returned and
     * reads mResult at that time. A cancelled task stays silent unless flags contains
     * FLAG_NOTIFY_LISTENERS_IF_CANCELLED; with that flag the listener gets whatever mResult holds,
     * which is null if finish was never called.
     */
    private final Runnable mFinishTaskRunnable = new Runnable() {
        public void run() {
            if (!mIsCancelled || (mFlags & FLAG_NOTIFY_LISTENERS_IF_CANCELLED) != 0) {
                final Listener<Progress, Result> listener = mListenerRef != null ? mListenerRef.get() : null;
                if (listener != null) {
                    listener.onAsyncTaskFinished(AbsAsyncTask.this, mResult);
                }
            }
        }
    };
    private final Runnable mTimeoutRunnable = new Runnable() {
        public void run() {
            onTimeout();
        }
    };

    public static interface Listener<Progress, Result> {
        public void onAsyncTaskFinished(AbsAsyncTask<Progress, Result> task, Result result);
    }

    public static interface TaskExecutor {
        public <Progress, Result> void execute(AsyncTask<Void, Progress, Result> t, Void... params);
    }

    public static class TaskExecutorFactory {
        private static TaskExecutor sTaskExecutor = null;

        /**
         * Chosen once and cached; reached through execute(), which asserts the main thread. Below
         * API 11 the plain AsyncTask.execute path is used.
         */
        public static TaskExecutor getTaskExecutor() {
            if (sTaskExecutor == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    sTaskExecutor = new TaskExecutorImpl11();
                } else {
                    sTaskExecutor = new TaskExecutorImpl();
                }
            }
            return sTaskExecutor;
        }
    }

    private static class TaskExecutorImpl implements TaskExecutor {
        public <Progress, Result> void execute(AsyncTask<Void, Progress, Result> t, Void... params) {
            t.execute(params);
        }
    }

    private static class TaskExecutorImpl11 implements TaskExecutor {
        private static final int CORE_THREADS_COUNT = 10;
        private static final int MAX_THREADS_COUNT = 128;
        private static final int KEEP_ALIVE_TIME = 10; // Sec

        private static ThreadPoolExecutor sThreadPoolExecutor = null;

        @SuppressLint("NewApi")
        public <Progress, Result> void execute(AsyncTask<Void, Progress, Result> t, Void... params) {
            if (sThreadPoolExecutor == null) {
                // A ThreadPoolExecutor adds threads beyond the 10 core ones only once the fair
                // 128-slot queue is full. When both the queue and the 128 threads are full,
                // CallerRunsPolicy runs the task on the thread that called execute.
                sThreadPoolExecutor = new ThreadPoolExecutor(CORE_THREADS_COUNT, MAX_THREADS_COUNT, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>(MAX_THREADS_COUNT, true), new ThreadPoolExecutor.CallerRunsPolicy());
            }
            t.executeOnExecutor(sThreadPoolExecutor, params);
        }
    }

    public AbsAsyncTask(Listener<Progress, Result> listener, Object tag, int flags) {
        Assert.ASSERT(isRunningInMainThread());
        mTag = tag;
        mFlags = flags;
        attach(listener);
    }

    public AbsAsyncTask() {
        this(null);
    }

    public AbsAsyncTask(Listener<Progress, Result> listener) {
        this(listener, null, 0);
    }

    public void attach(Listener<Progress, Result> listener) {
        // A listener can be attached only once; detach clears it so that attach may be called
        // again.
        Assert.ASSERT(isRunningInMainThread() && mListenerRef == null);
        mListenerRef = listener != null ? new WeakReference<Listener<Progress, Result>>(listener) : null;
    }

    public void detach() {
        Assert.ASSERT(isRunningInMainThread());
        mListenerRef = null;
    }

    public Listener<Progress, Result> getListener() {
        Assert.ASSERT(isRunningInMainThread());
        return (mListenerRef != null ? mListenerRef.get() : null);
    }

    public long getId() {
        return mId;
    }

    public Object getTag() {
        return mTag;
    }

    public Result getResult() {
        return mResult;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public AbsAsyncTask<Progress, Result> execute() {
        Assert.ASSERT(isRunningInMainThread());
        // Always runs the same inner task, and AsyncTask allows one execution per instance, so a
        // second execute() call fails inside the framework.
        TaskExecutorFactory.getTaskExecutor().execute(mTask);
        return this;
    }

    public void cancel() {
        Assert.ASSERT(isRunningInMainThread());
        // Once the task has finished, cancel does nothing, so the result and the listener callback
        // stay as the first finish set them.
        if (!mIsFinished) {
            mIsCancelled = true;
            finishTask();
        }
    }

    public void finish(Result result) {
        Assert.ASSERT(isRunningInMainThread());
        // Only the first finish or cancel counts; a later finish does not replace mResult.
        if (!mIsFinished) {
            mResult = result;
            finishTask();
        }
    }

    private boolean isRunningInMainThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Runs from onPreExecute on the main thread, so the pool entry and the timeout exist before
     * doInBackground starts.
     */
    private void handleTaskStarted() {
        AsyncTasksPool.getInstance().addTask(this);

        // Schedule the timeout
        mHandler.removeCallbacks(mTimeoutRunnable);
        final int timeout = getTimeout();
        // Integer.MAX_VALUE turns the timeout off, and a negative value fires it on the next loop
        // pass, e.g. -5 becomes 0 ms.
        if (timeout < Integer.MAX_VALUE) {
            mHandler.postDelayed(mTimeoutRunnable, Math.max(timeout, 0));
        }

        // Notify
        onStarted();
    }

    /**
     * The cancel(true) below has no effect after a normal finish. On cancel or timeout while the
     * work is running, it interrupts the worker; the inner onCancelled then calls cancel() again,
     * which returns early because mIsFinished is already set.
     */
    private void finishTask() {
        if (!mIsFinished) {
            synchronized (mLock) {
                mIsFinished = true;
                mLock.notifyAll();
            }

            // Cancel timeout
            mHandler.removeCallbacks(mTimeoutRunnable);

            // Schedule the finish notification
            mHandler.removeCallbacks(mFinishTaskRunnable);
            mHandler.post(mFinishTaskRunnable);

            // Close the task
            mTask.cancel(true);

            // Remove from the pool
            AsyncTasksPool.getInstance().removeTask(mId);

            // Notify
            onFinished();
        }
    }

    protected void onStarted() {
    }

    protected void onFinished() {
    }

    /**
     * Override to change the delay in ms; Integer.MAX_VALUE means no timeout.
     */
    protected int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Meant to be called from doInBackground; the values reach onProgressUpdate on the main thread
     * through the inner AsyncTask.
     */
    protected void publishProgress(Progress... values) {
        mTask.publishProgressWrapper(values);
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Could be overridden. By default it waits until the task is finished and returns null
     */
    protected Result doInBackground() {
        // A subclass that keeps this default completes only through finish, cancel or the timeout.
        waitForFinish();
        return null;
    }

    protected void waitForFinish() {
        synchronized (mLock) {
            // The loop guards against spurious wakeups. An interrupt, such as the one cancel(true)
            // delivers, ends the wait even if the task is not finished.
            while (!mIsFinished) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    protected void onTimeout() {
        // By default a timeout delivers a null result as a normal finish, not as a cancel.
        finish(null);
    }

    private class InternalAsyncTask extends AsyncTask<Void, Progress, Result> {

        @Override
        protected Result doInBackground(Void... params) {
            Result res = null;
            // Skips the work when the task was already cancelled or finished before the worker
            // started.
            if (!isFinished()) {
                try {
                    // The zero-length sleep throws InterruptedException if the worker is already
                    // interrupted, so the work is skipped and null is returned. Any other
                    // exception triggers Assert.ASSERT and also yields null.
                    Thread.sleep(0);
                    res = AbsAsyncTask.this.doInBackground();
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    Assert.ASSERT();
                }
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            handleTaskStarted();
        }

        @Override
        protected void onPostExecute(Result result) {
            // A null result from a failed run is delivered like any other result.
            finish(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AbsAsyncTask.this.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            // Also reached after finishTask's own cancel(true); cancel() then returns at once.
            AbsAsyncTask.this.cancel();
        }

        protected void publishProgressWrapper(Progress... values) {
            publishProgress(values);
        }
    }

}
