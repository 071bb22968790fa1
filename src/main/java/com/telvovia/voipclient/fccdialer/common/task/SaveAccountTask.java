/*
 * Saves an online call profile's name and email to the server in the background, choosing the
 * server API by the profile's concrete class. For type 3 profiles it also saves the PIN. Type 1
 * profiles go through the FCC1 proxy at the configuration's support-module URL. Type 3 profiles go
 * through the FCC2 proxy with their access token, after the display name is split into first and
 * last names. The profile returned by the server becomes the success Result. Configuration-load
 * failures, unknown profile types and every caught exception become error Results, using the same
 * server-code mapping as the account-attributes task.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.NumberFormatUtils;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC1SaveAccountProxy;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2SaveAccountProxy;

public class SaveAccountTask extends AbsOTAConfigurationBasedTask<Void, SaveAccountTask.Result> {

    /**
     * Each factory fills one field and leaves the other null; a null mError marks success.
     */
    public static class Result {
        public final AbsOnlineCallProfile mCallProfile;
        public final Errors.AbsError mError;

        private Result(AbsOnlineCallProfile callProfile, Errors.AbsError error) {
            mCallProfile = callProfile;
            mError = error;
        }
        public static Result createWithSuccess(AbsOnlineCallProfile callProfile) {
            return new Result(callProfile, null);
        }
        public static Result createWithError(Errors.AbsError error) {
            return new Result(null, error);
        }
    }

    private static final int MODE_FCC1 = 0;
    private static final int MODE_FCC2 = 1;

    /**
     * The profile to save; if it is null or any other subclass, doInBackground returns
     * UnknownError without contacting the server.
     */
    private AbsOnlineCallProfile mCallProfile = null;

    public SaveAccountTask(
            Context context,
            AbsOnlineCallProfile callProfile,
            AbsAsyncTask.Listener<Void, Result> listener) {

        super(context, listener);
        mCallProfile = callProfile;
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
            // instanceof is false for null, so a null profile falls through to the final else
            // branch.
            if (mCallProfile instanceof OnlineCallProfileFCCType1) {
                final ServerApiFCC1SaveAccountProxy proxy = new ServerApiFCC1SaveAccountProxy(
                        config.getFCCType1SupportModuleUrl(),
                        mCallProfile.getOnlineId());

                final AbsOnlineCallProfile profile = proxy.saveAccount(
                        mCallProfile.getName(),
                        mCallProfile.getEmail());
                result = Result.createWithSuccess(profile);

            } else if (mCallProfile instanceof OnlineCallProfileFCCType3) {
                //
                // Account on FCC-Type3 should have first and last names
                //
                final String name = mCallProfile.getName();
                // The name is split at the first space only: "Ann Marie Lee" gives first "Ann" and
                // last "Marie Lee". With no space, the whole name, untrimmed, is the first name. A
                // null name throws at indexOf and ends as CODE_IO through the generic catch.
                String firstName = name;
                String lastName = "";
                final int pos = name.indexOf(' ');
                if (pos != -1) {
                    firstName = name.substring(0, pos).trim();
                    lastName = name.substring(pos + 1).trim();
                }

                // A leading space leaves the first name empty, so the last name moves over: " Lee"
                // becomes first "Lee" and last "".
                if (TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(lastName)) {
                        firstName = lastName;
                        lastName = "";
                    }
                }

                // An empty name, or one made only of spaces such as "  ", still sends a single
                // space for both parts rather than empty strings.
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                    firstName = " ";
                    lastName = " ";
                }

                final ServerApiFCC2SaveAccountProxy proxy = new ServerApiFCC2SaveAccountProxy(
                        config,
                        mCallProfile.getOnlineId(),
                        ((OnlineCallProfileFCCType3) mCallProfile).getAccessToken());

                // The PIN passes through NumberFormatUtils.extractDigits before it is sent; the
                // profile returned by the server, not mCallProfile, becomes the Result.
                final AbsOnlineCallProfile profile = proxy.save(
                        firstName,
                        lastName,
                        mCallProfile.getEmail(),
                        NumberFormatUtils.extractDigits(((OnlineCallProfileFCCType3)mCallProfile).getPin()));

                result = Result.createWithSuccess(profile);

            } else {
                result = Result.createWithError(new Errors.UnknownError());
            }

        } catch (final ServerApiException e) {
            // Object not found maps to CODE_NOT_FOUND, invalid key to CODE_INVALID_CREDENTIALS,
            // forbidden to CODE_FORBIDDEN, and any other server code to CODE_SERVER.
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
            result = Result.createWithError(new Errors.CallProfileError(
                    Errors.CallProfileError.Code.CODE_SERVER));
        } catch (final Exception e) {
            // Any other exception, including failures while splitting the name or building a
            // proxy, is reported as CODE_IO.
            result = Result.createWithError(new Errors.CallProfileError(
                    Errors.CallProfileError.Code.CODE_IO));
        }

        return result;
    }
}
