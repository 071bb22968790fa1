/*
 * Base for background tasks that need the over-the-air configuration before they can do their
 * work. onStarted launches a LoadOTAConfigurationTask, and its listener validates the result. On
 * failure, the listener ends this task with an error Result made by the subclass. Meanwhile
 * doInBackground waits on mLock until the configuration is marked loaded or the task has finished.
 * It then hands a valid configuration to doInBackground(OTAConfiguration), which subclasses
 * override. onFinished cancels a loader that is still running.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tasks.LoadOTAConfigurationTask;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfigurationFactory;

public abstract class AbsOTAConfigurationBasedTask<Progress,Result> extends AbsAsyncTask<Progress,Result> {

    //----------------------------------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------------------------------

    private static final Log.Logger LOGGER = new Log.Logger(AbsOTAConfigurationBasedTask.class);

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final Context mContext;

    /**
     * When false, the listener skips the app-update check; the two-argument constructor always
     * passes true.
     */
    private final boolean mValidateVersion;

    //------------------------------------------------
    // OTA Configuration loading
    //------------------------------------------------

    private boolean mOTAConfigurationLoaded = false;
    private OTAConfiguration mOTAConfiguration = null;

    /**
     * Non-null only while a load is in flight: onStarted sets it, and the listener or onFinished
     * clears it.
     */
    private LoadOTAConfigurationTask mLoadOTAConfigurationTask = null;
    // Kept here: the loader holds its factory only weakly
    private final OTAConfigurationFactory mOTAConfigurationFactory = new OTAConfigurationFactory();

    /**
     * The checks run in order: the type of the result, then isValid, then the app version when
     * mValidateVersion is set. A null or unsupported result also fails. Each failure passes an
     * Errors value to onLoadOTAConfigurationTaskFinishedWithError and finishes the task with the
     * Result it returns. Only a passing configuration reaches onLoadOTAConfigurationTaskFinished.
     */
    private final AbsAsyncTask.Listener<Void,AbsOTAConfiguration> mLoadOTAConfigurationTaskListener = new AbsAsyncTask.Listener<Void,AbsOTAConfiguration>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, AbsOTAConfiguration> task, AbsOTAConfiguration result) {

            mLoadOTAConfigurationTask = null;
            if (result instanceof OTAConfiguration) {

                mOTAConfiguration = (OTAConfiguration) result;
                if (!mOTAConfiguration.isValid()) {
                    finish(onLoadOTAConfigurationTaskFinishedWithError(new Errors.OTAConfigurationError(Errors.OTAConfigurationError.Code.CODE_CORRUPTED)));
                    return;
                }

                if (mValidateVersion && mOTAConfiguration.isAppUpdateRequired(mContext)) {
                    finish(onLoadOTAConfigurationTaskFinishedWithError(new Errors.OTAConfigurationError(Errors.OTAConfigurationError.Code.CODE_VERSION)));
                    return;
                }

                LOGGER.d("OTA Configuration loaded");
                onLoadOTAConfigurationTaskFinished(mOTAConfiguration);

            } else if (result != null) {
                LOGGER.d("Unsupported OTA Configuration");
                finish(onLoadOTAConfigurationTaskFinishedWithError(new Errors.UnknownError()));

            } else {
                LOGGER.d("Failed to load OTA Configuration");
                finish(onLoadOTAConfigurationTaskFinishedWithError(new Errors.OTAConfigurationError(Errors.OTAConfigurationError.Code.CODE_IO)));
            }

            // This block is reached after success or after the unsupported or null branches, but
            // not after the corrupted or version returns above. notifyAll releases doInBackground,
            // which waits on this same lock.
            synchronized (mLock) {
                mOTAConfigurationLoaded = true;
                mLock.notifyAll();
            }
        }
    };

    public AbsOTAConfigurationBasedTask(final Context context, final boolean validateVersion, final Listener<Progress, Result> listener, final Object tag) {
        super(listener, tag, 0);
        // Only the application context is kept, so the task does not hold an Activity or any other
        // short-lived context.
        mContext = context.getApplicationContext();
        mValidateVersion = validateVersion;
    }

    public AbsOTAConfigurationBasedTask(final Context context, final Listener<Progress, Result> listener) {
        this(context, true, listener, null);
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isLoadOTAConfigurationTaskRunning() {
        return (mLoadOTAConfigurationTask != null);
    }

    //----------------------------------------------------------------------------------------------
    // Task implementation
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStarted() {
        super.onStarted();
        LOGGER.d("Starting subtasks");

        // A new loader is created on each start. The listener clears mLoadOTAConfigurationTask
        // when loading completes.
        mLoadOTAConfigurationTask = new LoadOTAConfigurationTask(mContext, mOTAConfigurationFactory, mLoadOTAConfigurationTaskListener);
        mLoadOTAConfigurationTask.execute();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // If the task finishes before loading completes, the loader is cancelled and the reference
        // dropped, so isLoadOTAConfigurationTaskRunning then returns false.
        if (mLoadOTAConfigurationTask != null) {
            mLoadOTAConfigurationTask.cancel();
            mLoadOTAConfigurationTask = null;
        }
    }

    protected abstract void onLoadOTAConfigurationTaskFinished(final OTAConfiguration config);

    protected abstract Result onLoadOTAConfigurationTaskFinishedWithError(final Errors.AbsError error);

    @Override
    protected Result doInBackground() {

        // Wait for OTA Configuration
        synchronized (mLock) {
            // Both conditions are checked again after every wake-up, so a wake-up with neither
            // condition met just waits again. An interrupt ends the wait with a null result.
            while (!isFinished() && !mOTAConfigurationLoaded) {
                try {
                    mLock.wait();

                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        // The configuration is passed on only if the task is still unfinished and Assert.ASSERT
        // returns true for a non-null, valid configuration; otherwise the result is null.
        return (!isFinished() && Assert.ASSERT(((mOTAConfiguration != null) && mOTAConfiguration.isValid())) ? doInBackground(mOTAConfiguration) : null);
    }

    /**
     * This default calls waitForFinish and returns null, so for a subclass that does not override
     * it, the Result comes from whichever finish call ends the task.
     */
    protected Result doInBackground(final OTAConfiguration config) {
        waitForFinish();
        return null;
    }
}
