/*
 * Registers a new account for an email address once the over-the-air configuration is available.
 * The base class loads the configuration. doInBackground(OTAConfiguration) then calls
 * ServerApiFCC2CreateAccountProxy.createAccount and maps the outcome to a Result that holds either
 * a call profile or an Errors value. A timeout, a configuration error or the server call each end
 * the task with such a Result. onFinished records a signup event when the task was not cancelled
 * and produced a profile.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2CreateAccountProxy;

public class CreateAccountTask extends AbsOTAConfigurationBasedTask<Void,CreateAccountTask.Result> {

    //----------------------------------------------------------------------------------------------
    // Member data
    //----------------------------------------------------------------------------------------------

    private final String mEmail;

    //----------------------------------------------------------------------------------------------
    // Operation result
    //----------------------------------------------------------------------------------------------

    static public class Result {
        /**
         * Each factory method sets one field and leaves the other null. onFinished treats a
         * non-null mCallProfile as success.
         */
        public final Errors.AbsError mError;                // Not empty if error
        public final AbsOnlineCallProfile mCallProfile;     // Not empty if success

        private Result(final Errors.AbsError error, final AbsOnlineCallProfile callProfile) {
            mError = error;
            mCallProfile = callProfile;
        }
        public static Result createWithCallProfile(final AbsOnlineCallProfile callProfile) {
            return new Result(null, callProfile);
        }
        public static Result createWithError(final Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public CreateAccountTask(final Context context, final String email, final AbsAsyncTask.Listener<Void,Result> listener) {
        // Uses the two-argument base constructor, so the app version is validated and no tag is
        // set.
        super(context, listener);
        mEmail = email;
    }

    //----------------------------------------------------------------------------------------------
    // Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onTimeout() {
        // A timeout while the configuration loader is still running first finishes with an OTA
        // configuration timeout error.
        if (isLoadOTAConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.OTAConfigurationError(Errors.OTAConfigurationError.Code.CODE_TIMEOUT)));
        }
        finish(Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
    }

    /**
     * Nothing is needed here on success, because the base's doInBackground picks up the stored
     * configuration once it is released from its wait.
     */
    @Override
    protected void onLoadOTAConfigurationTaskFinished(OTAConfiguration config) {
        // Nothing here
    }

    @Override
    protected Result onLoadOTAConfigurationTaskFinishedWithError(final Errors.AbsError error) {
        // Configuration errors are passed through unchanged, so a listener sees an
        // OTAConfigurationError or UnknownError in mError rather than a call-profile code.
        return Result.createWithError(error);
    }

    //----------------------------------------------------------------------------------------------
    // Background task processing
    //----------------------------------------------------------------------------------------------

    @Override
    protected Result doInBackground(final OTAConfiguration config) {
        // A duplicate record (a taken e-mail) maps to CODE_DUPLICATE_FOUND, other server errors and
        // unparsable replies map to CODE_SERVER, and any other exception
        // maps to CODE_IO. The specific catches must stay above the generic one, or the compiler
        // rejects them as unreachable.
        try {

            // A new proxy is built on each run from the configuration the base delivered.
            final ServerApiFCC2CreateAccountProxy proxy = new ServerApiFCC2CreateAccountProxy(config);

            // FCC API: Register user account
            final AbsOnlineCallProfile callProfile = proxy.createAccount(mEmail);
            // The profile is wrapped as createAccount returns it. If it were null, the Result
            // would carry neither a profile nor an error, and no signup would be tracked.
            return Result.createWithCallProfile(callProfile);

        } catch (final ServerApiException exc) {
            if (exc.getError() == ServerApiException.ERROR_DUPLICATE_RECORD) {
                return Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_DUPLICATE_FOUND));
            } else {
                return Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
            }

        } catch (final ParseResponseException exc) {
            return Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

        } catch (final Exception exc) {
            return Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
        }
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Tracking is skipped for cancelled tasks and for any Result that carries an error, so
        // only a signup that produced a profile is counted.
        if (!isCancelled()) {
            final Result result = getResult();
            if ((result != null) && (result.mCallProfile != null)) {
                // getContext returns the application context kept by the base class.
                Tracker.getInstance().trackEvent(getContext(), "Account", "Account::Signup");
            }
        }
    }
}
