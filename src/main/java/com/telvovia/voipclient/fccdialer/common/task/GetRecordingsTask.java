/*
 * Fetches a page of call recordings for an account from either the FCC1 or the FCC2 server,
 * depending on the factory used to create the task. Both factories store the paging window (offset
 * and count) and the date range, and the FCC2 factory also stores an access token. doInBackground
 * builds the matching proxy from the OTA configuration and passes the paging and date values
 * through unchanged. It returns either the recordings or a mapped error in a Result.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.Recordings;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ParseResponseException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC1GetRecordingsProxy;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiFCC2GetRecordingsProxy;

public class GetRecordingsTask extends AbsOTAConfigurationBasedTask<Void, GetRecordingsTask.Result> {
  /**
   * The factories set one field and leave the other null; a null Recordings from a proxy gives a
   * Result with neither field set.
   */
  public static class Result {
    public final Errors.AbsError mError;
    public final Recordings mRecordings;

    private Result(final Errors.AbsError error, final Recordings recordings) {
      super();
      mError = error;
      mRecordings = recordings;
    }

    public static Result createWithRecordings(final Recordings recordings) {
      return new Result(null, recordings);
    }

    public static Result createWithError(final Errors.AbsError error) {
      return new Result(error, null);
    }
  }

  /**
   * Only these two values come from the factories; doInBackground returns UnknownError for any
   * other value.
   */
  private static final int MODE_FCC1 = 0;
  private static final int MODE_FCC2 = 1;

  // ///////////////////////////////////////////////////////////////////////////
  // Fields
  // ///////////////////////////////////////////////////////////////////////////
  private final int mMode;
  private String mAccountId;
  private String mAccessToken;
  /**
   * Offset, count and the two dates are stored as given, with no range check here; their units and
   * meaning are left to the proxy.
   */
  private int mOffset;
  private int mCount;
  private long mStartDate;
  private long mEndDate;

  // ///////////////////////////////////////////////////////////////////////////
  // Constructor
  // ///////////////////////////////////////////////////////////////////////////
  private GetRecordingsTask(final Context context, final int mode, final AbsAsyncTask.Listener<Void, Result> listener) {
    super(context, listener);
    mMode = mode;
  }

  /**
   * The FCC1 variant takes no access token; its proxy gets only the support-module URL and the
   * account id.
   */
  public static GetRecordingsTask createForFCC1(final Context context, final String accountId, final int offset,
                                                final int count, final long startDate, final long endDate,
                                                final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetRecordingsTask task = new GetRecordingsTask(context, MODE_FCC1, listener);
    task.mAccountId = accountId;
    task.mOffset = offset;
    task.mCount = count;
    task.mStartDate = startDate;
    task.mEndDate = endDate;
    return task;
  }

  public static GetRecordingsTask createForFCC2(final Context context, final String accountId,
                                                final String accessToken, final int offset, final int count,
                                                final long startDate, final long endDate,
                                                final AbsAsyncTask.Listener<Void, Result> listener) {
    final GetRecordingsTask task = new GetRecordingsTask(context, MODE_FCC2, listener);
    task.mAccountId = accountId;
    task.mAccessToken = accessToken;
    task.mOffset = offset;
    task.mCount = count;
    task.mStartDate = startDate;
    task.mEndDate = endDate;
    return task;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Algorithm
  // ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onTimeout() {
    // A still-running configuration load is reported as the cause of the timeout first; finish is
    // then also called with a call-profile timeout.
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
    // Configuration load errors are returned as they are.
    return Result.createWithError(error);
  }

  @Override
  protected void onLoadOTAConfigurationTaskFinished(final OTAConfiguration configuration) {
  }

  @Override
  protected Result doInBackground(final OTAConfiguration configuration) {
    Result result = null;
    try {
      // Both modes call getRecordings with identical arguments, so they differ only in the server
      // used and the credentials sent.
      if (mMode == MODE_FCC1) {
        final ServerApiFCC1GetRecordingsProxy proxy =
                new ServerApiFCC1GetRecordingsProxy(configuration.getFCCType1SupportModuleUrl(), mAccountId);
        // For example, offset 20 and count 10 go straight to the proxy together with the two
        // dates; this class does no paging arithmetic.
        final Recordings recordings = proxy.getRecordings(mOffset, mCount, mStartDate, mEndDate);
        result = Result.createWithRecordings(recordings);

      } else if (mMode == MODE_FCC2) {
        final ServerApiFCC2GetRecordingsProxy proxy =
                new ServerApiFCC2GetRecordingsProxy(configuration, mAccountId, mAccessToken);
        final Recordings recordings = proxy.getRecordings(mOffset, mCount, mStartDate, mEndDate);
        result = Result.createWithRecordings(recordings);

      } else {
        result = Result.createWithError(new Errors.UnknownError());
      }

    } catch (ServerApiException e) {
      // Recording lookups reuse the CallProfileError codes, so a missing account here shows the
      // account-not-found message.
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
      // Unparseable replies map to CODE_SERVER, the same as unrecognised server error codes.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

    } catch (Exception e) {
      // Any other exception becomes CODE_IO and is shown as the offline message; the more specific
      // catches must remain above this one.
      result =
              Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
    }
    return result;
  }
}
