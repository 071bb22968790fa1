/*
 * Saves a set of conference attributes for one account on the server as a background task built on
 * the OTA configuration base task. doInBackground receives the loaded OTAConfiguration and builds
 * a save-attributes proxy from it, the account id and the access token. It then sends the
 * attributes and wraps the outcome in a Result. A failed configuration load becomes the Result
 * directly. Server, parse and other exceptions are mapped to error codes, so doInBackground
 * returns an error Result instead of throwing an Exception.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2SaveAccountAttributesProxy;

public class SaveAccountAttributesTask extends AbsOTAConfigurationBasedTask<Void, SaveAccountAttributesTask.Result> {

    /**
     * Each factory sets one field and leaves the other null, so callers test mError for null to
     * tell success from failure.
     */
    public static class Result {
        public final Errors.AbsError mError;
        public final ConferenceAttributes mAttributes;

        private Result(Errors.AbsError error, ConferenceAttributes attributes) {
            mError = error;
            mAttributes = attributes;
        }
        public static Result createWithSuccess(ConferenceAttributes attributes) {
            return new Result(null, attributes);
        }
        public static Result createWithError(Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    private final String mAccountId;
    private final String mAccessToken;
    private final ConferenceAttributes mConferenceAttributes;

    public SaveAccountAttributesTask(
            Context context,
            String accountId,
            String accessToken,
            ConferenceAttributes conferenceAttributes,
            AbsAsyncTask.Listener<Void, Result> listener) {

        super(context, listener);
        mAccountId = accountId;
        mAccessToken = accessToken;
        mConferenceAttributes = conferenceAttributes;
    }

    @Override
    protected void onTimeout() {
        if (isLoadOTAConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.OTAConfigurationError(
                    Errors.OTAConfigurationError.Code.CODE_TIMEOUT)));
        }
        finish(Result.createWithError(new Errors.CallProfileError(
                Errors.CallProfileError.Code.CODE_TIMEOUT)));
    }

    @Override
    protected Result onLoadOTAConfigurationTaskFinishedWithError(Errors.AbsError error) {
        return Result.createWithError(error);
    }

    @Override
    protected void onLoadOTAConfigurationTaskFinished(
            OTAConfiguration config) {}

    @Override
    protected Result doInBackground(
            OTAConfiguration config) {

        Result result = null;
        try {
            final ServerApiFCC2SaveAccountAttributesProxy proxy =
                    new ServerApiFCC2SaveAccountAttributesProxy(
                            config,
                            mAccountId,
                            mAccessToken);

            proxy.save(mConferenceAttributes);

            // On success the Result carries the same attributes object that was sent; whatever
            // proxy.save might return is not used.
            result = Result.createWithSuccess(mConferenceAttributes);

        } catch (final ServerApiException e) {
            // Server error codes map to call-profile codes: object not found to CODE_NOT_FOUND,
            // invalid key to CODE_INVALID_CREDENTIALS, forbidden to CODE_FORBIDDEN, and any other
            // code to CODE_SERVER.
            if (e.getError() == ServerApiException.ERROR_OBJECT_NOT_FOUND) {
                result = Result.createWithError(new Errors.CallProfileError(
                        Errors.CallProfileError.Code.CODE_NOT_FOUND));
            } else if (e.getError() == ServerApiException.ERROR_INVALID_KEY) {
                result = Result.createWithError(new Errors.CallProfileError(
                        Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS));
            } else if (e.getError() == ServerApiException.ERROR_FORBIDDEN) {
                result = Result.createWithError(new Errors.CallProfileError(
                        Errors.CallProfileError.Code.CODE_FORBIDDEN));
            } else {
                result = Result.createWithError(new Errors.CallProfileError(
                        Errors.CallProfileError.Code.CODE_SERVER));
            }
        } catch (final ParseResponseException e) {
            // A response that cannot be parsed is reported the same way as a generic server error,
            // CODE_SERVER.
            result = Result.createWithError(new Errors.CallProfileError(
                    Errors.CallProfileError.Code.CODE_SERVER));
        } catch (final Exception e) {
            // Any other exception raised while building the proxy or saving ends as CODE_IO rather
            // than propagating.
            result = Result.createWithError(new Errors.CallProfileError(
                    Errors.CallProfileError.Code.CODE_IO));
        }

        return result;
    }
}
