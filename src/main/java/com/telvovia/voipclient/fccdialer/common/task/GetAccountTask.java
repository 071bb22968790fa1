/*
 * Looks up an online call profile in one of four ways, chosen by the static factory used. The four
 * ways are FCC1 by account id, phone number with access code and PIN, FCC2 by id and access token,
 * and FCC2 by email and password. Each factory fills only the fields its mode reads, and
 * doInBackground dispatches on the mode to the matching server proxy built from the OTA
 * configuration passed in. Server, parse and other failures are mapped to CallProfileError codes
 * in one shared set of catches. After finishing, successful lookups by phone credentials or by
 * email and password are reported to the tracker.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC1GetAccountProxy;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2GetAccountByEmailAndPwdProxy;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2GetAccountByIdAndAccessTokenProxy;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2GetAccountByPhoneAccessCodePinProxy;

public class GetAccountTask extends AbsOTAConfigurationBasedTask<Void, GetAccountTask.Result> {

  /**
   * The factories set either mError or mCallProfile and leave the other null, so mError should be
   * checked before the profile is used.
   */
  public static class Result {
    public final Errors.AbsError mError;
    public final AbsOnlineCallProfile mCallProfile;

    private Result(final Errors.AbsError error, final AbsOnlineCallProfile callProfile) {
      super();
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

  /**
   * These constants select the lookup in doInBackground; an int outside them ends in UnknownError.
   */
  private static final int MODE_FCC1_ID = 0;
  private static final int MODE_FCC1_PHONE_ACCESS_CODE_PIN = 1;
  private static final int MODE_FCC2_ID_ACCESS_TOKEN = 2;
  private static final int MODE_FCC2_EMAIL_PWD = 3;

  // ///////////////////////////////////////////////////////////////////////////
  // Fields
  // ///////////////////////////////////////////////////////////////////////////
  private final int mMode;
  /**
   * Credential fields stay null unless the factory for the current mode sets them, and
   * doInBackground reads only the fields of its own mode.
   */
  private String mAccountId;
  private String mAccessToken;
  private String mEmail;
  private String mPassword;
  private String mPhoneNumber;
  private String mAccessCode;
  private String mPin;

  // ///////////////////////////////////////////////////////////////////////////
  // Constructor
  // ///////////////////////////////////////////////////////////////////////////
  private GetAccountTask(final Context context, final int mode, final AbsAsyncTask.Listener<Void, Result> listener) {
    super(context, listener);
    mMode = mode;
  }

  public static GetAccountTask createForFCC1(final Context context, final String accountId,
                                             final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetAccountTask task = new GetAccountTask(context, MODE_FCC1_ID, listener);
    task.mAccountId = accountId;
    return task;
  }

  /**
   * Despite the FCC1 mode name, this lookup tries the FCC2 server first and uses FCC1 only when
   * FCC2 reports the account as not found.
   */
  public static GetAccountTask create(final Context context, final String number, final String accessCode,
                                         final String pin, final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetAccountTask task = new GetAccountTask(context, MODE_FCC1_PHONE_ACCESS_CODE_PIN, listener);
    task.mPhoneNumber = number;
    task.mAccessCode = accessCode;
    task.mPin = pin;
    return task;
  }

  public static GetAccountTask createForFCC2ByIdAccessToken(final Context context, final String accountId,
                                                            final String accessToken,
                                                            final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetAccountTask task = new GetAccountTask(context, MODE_FCC2_ID_ACCESS_TOKEN, listener);
    task.mAccountId = accountId;
    task.mAccessToken = accessToken;
    return task;
  }

  public static GetAccountTask createForFCC2ByEmailPwd(final Context context, final String email,
                                                       final String password,
                                                       final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetAccountTask task = new GetAccountTask(context, MODE_FCC2_EMAIL_PWD, listener);
    task.mEmail = email;
    task.mPassword = password;
    return task;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Algorithm
  // ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onTimeout() {
    // If the configuration is still loading, the timeout is reported against it first; the
    // call-profile timeout is then passed to finish as well.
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
    // Configuration failures reach the caller unchanged, so mError may be an OTAConfigurationError
    // rather than a CallProfileError.
    return Result.createWithError(error);
  }

  @Override
  protected void onLoadOTAConfigurationTaskFinished(final OTAConfiguration configuration) {
  }

  @Override
  protected Result doInBackground(final OTAConfiguration configuration) {
    Result result = null;
    try {
      if (mMode == MODE_FCC1_ID) {
        // The FCC1 proxy takes only the support-module URL from the configuration, while the FCC2
        // proxies take the whole configuration.
        final ServerApiFCC1GetAccountProxy proxy =
                new ServerApiFCC1GetAccountProxy(configuration.getFCCType1SupportModuleUrl());
        final AbsOnlineCallProfile profile = proxy.getAccountById(mAccountId);
        result = Result.createWithCallProfile(profile);

      } else if (mMode == MODE_FCC1_PHONE_ACCESS_CODE_PIN) {
        try {
          final ServerApiFCC2GetAccountByPhoneAccessCodePinProxy proxy =
                  new ServerApiFCC2GetAccountByPhoneAccessCodePinProxy(configuration, mPhoneNumber, mAccessCode, mPin);
          final AbsOnlineCallProfile profile = proxy.getAccount();
          result = Result.createWithCallProfile(profile);
        } catch (ServerApiException e) {
          // Not found on the FCC2 server: fall back to the FCC1 lookup
          if (e.getError() == ServerApiException.ERROR_OBJECT_NOT_FOUND) {
            final ServerApiFCC1GetAccountProxy proxy =
                    new ServerApiFCC1GetAccountProxy(configuration.getFCCType1SupportModuleUrl());
            final AbsOnlineCallProfile profile = proxy.getAccountByPhoneAccessPin(mPhoneNumber, mAccessCode, mPin);
            result = Result.createWithCallProfile(profile);
          } else {
            // Any other FCC2 error is rethrown to the outer catch so it maps the same way as in
            // the other modes; exceptions from the FCC1 fallback reach the outer catches too.
            throw e;
          }
        }

      } else if (mMode == MODE_FCC2_ID_ACCESS_TOKEN) {
        final ServerApiFCC2GetAccountByIdAndAccessTokenProxy proxy =
                new ServerApiFCC2GetAccountByIdAndAccessTokenProxy(configuration, mAccountId, mAccessToken);
        final AbsOnlineCallProfile profile = proxy.getAccount();
        result = Result.createWithCallProfile(profile);

      } else if (mMode == MODE_FCC2_EMAIL_PWD) {
        final ServerApiFCC2GetAccountByEmailAndPwdProxy proxy =
                new ServerApiFCC2GetAccountByEmailAndPwdProxy(configuration, mEmail, mPassword);
        final AbsOnlineCallProfile profile = proxy.getAccount();
        result = Result.createWithCallProfile(profile);

      } else {
        // Reached only if mMode is none of the four constants, which the factories never produce.
        result = Result.createWithError(new Errors.UnknownError());
      }
    } catch (ServerApiException e) {
      // For example, ERROR_OBJECT_NOT_FOUND from the FCC2 id lookup gives CODE_NOT_FOUND; in the
      // phone mode the same error first triggers the FCC1 fallback and reaches here only if that
      // lookup throws it too.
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
      // A malformed response counts as a server fault.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

    } catch (Exception e) {
      // Everything else, including runtime exceptions, becomes CODE_IO and is shown as the offline
      // message.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
    }
    return result;
  }

  @Override
  protected void onFinished() {
    super.onFinished();
    // Cancelled tasks are never tracked, and only the two credential-entry modes count as a login;
    // id-based lookups are not tracked.
    if (!isCancelled()) {
      if (mMode == MODE_FCC1_PHONE_ACCESS_CODE_PIN || mMode == MODE_FCC2_EMAIL_PWD) {
        final Result result = getResult();
        // Tracks only a result that carries a profile; error results and a null profile from the
        // proxy are skipped.
        if ((result != null) && (result.mCallProfile != null)) {
          Tracker.getInstance().trackEvent(getContext(), "Account", "Account::Login");
        }
      }
    }
  }
}
