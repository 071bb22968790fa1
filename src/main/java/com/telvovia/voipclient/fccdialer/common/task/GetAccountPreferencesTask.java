/*
 * Fetches an account's conference attributes from the FCC2 server by account id and access token,
 * using the OTA configuration the base task supplies. doInBackground builds the proxy from that
 * configuration and the two stored credentials. It then wraps either the attributes or a mapped
 * error in a Result. Failures of the configuration load, server errors, parse errors and any other
 * exception all come back as a Result with mError set, never as a thrown exception.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2GetAccountByIdAndAccessTokenProxy;

public class GetAccountPreferencesTask extends AbsOTAConfigurationBasedTask<Void, GetAccountPreferencesTask.Result> {

  /**
   * The factories set one field and leave the other null; createWithAttributes passes its argument
   * as is, so a null from the proxy yields a Result with neither field set.
   */
  public static class Result {
    public final Errors.AbsError mError;
    public final ConferenceAttributes mAttributes;

    private Result(final Errors.AbsError error, final ConferenceAttributes attributes) {
      super();
      mError = error;
      mAttributes = attributes;
    }

    public static Result createWithAttributes(final ConferenceAttributes attributes) {
      return new Result(null, attributes);
    }

    public static Result createWithError(final Errors.AbsError error) {
      return new Result(error, null);
    }
  }

  private final String mAccountId;
  private final String mAccessToken;

  // ///////////////////////////////////////////////////////////////////////////
  // Constructor
  // ///////////////////////////////////////////////////////////////////////////

  public GetAccountPreferencesTask(final Context context, final String accountId, final String accessToken,
                                   final AbsAsyncTask.Listener<Void, Result> listener) {
    super(context, listener);
    mAccountId = accountId;
    mAccessToken = accessToken;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Algorithm
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  protected void onTimeout() {
    // If the configuration load is still running, the timeout is reported as an OTA configuration
    // timeout; finish is then also called with a call-profile timeout.
    if (isLoadOTAConfigurationTaskRunning()) {
      final Errors.OTAConfigurationError error =
              new Errors.OTAConfigurationError(Errors.OTAConfigurationError.Code.CODE_TIMEOUT);
      finish(Result.createWithError(error));
    }
    final Errors.CallProfileError error =
            new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT);
    finish(Result.createWithError(error));
  }

  @Override
  protected Result onLoadOTAConfigurationTaskFinishedWithError(final Errors.AbsError error) {
    // Passes the load error through unchanged instead of wrapping it in a call-profile error.
    return Result.createWithError(error);
  }

  @Override
  protected void onLoadOTAConfigurationTaskFinished(final OTAConfiguration configuration) {
  }

  @Override
  protected Result doInBackground(final OTAConfiguration configuration) {
    Result result = null;
    try {
      final ServerApiFCC2GetAccountByIdAndAccessTokenProxy proxy =
              new ServerApiFCC2GetAccountByIdAndAccessTokenProxy(configuration, mAccountId, mAccessToken);
      final ConferenceAttributes attributes = proxy.getAccountPreferences();
      result = Result.createWithAttributes(attributes);

    } catch (ServerApiException e) {
      // Maps server error codes onto call-profile codes; any unrecognised code falls to
      // CODE_SERVER and is shown with the generic server message.
      if (e.getError() == ServerApiException.ERROR_OBJECT_NOT_FOUND) {
        result =
                Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_NOT_FOUND));

      } else if (e.getError() == ServerApiException.ERROR_INVALID_KEY) {
        result =
                Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS));

      } else if (e.getError() == ServerApiException.ERROR_FORBIDDEN) {
        result =
                Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_FORBIDDEN));

      } else {
        result =
                Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
      }

    } catch (ParseResponseException e) {
      // An unparseable response is treated as a server fault, not as a connection problem.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

    } catch (Exception e) {
      // Any other exception, including runtime ones, becomes CODE_IO and is shown as the offline
      // message; the narrower catches above must stay ahead of this one or they would never run.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
    }
    return result;
  }
}
