/*
 * Defines the error values that the background tasks return in their results. Each error can
 * become a localized message for display or a short fixed English tag for logs. AbsError fixes
 * these two ways to describe an error, and toString combines the class's simple name with the tag.
 * Four subclasses wrap a Code enum and pick a string resource by switching on it.
 * IllegalArgumentError and UnknownError carry no code and always give one message. Several codes
 * share a message, so only the code, not the text, tells those cases apart.
 */
package com.telvovia.voipclient.fccdialer.common.task;

import android.content.Context;

import com.telvovia.voipclient.fccdialer.common.R;

public class Errors {

  public static abstract class AbsError {
    /**
     * Returns the user-facing text from the string resources of the given context; every
     * implementation calls getString on it, so the context must be non-null.
     */
    public abstract String getDescription(Context context);

    /**
     * Short fixed English tag that is not localized; within these classes only toString reads it.
     */
    protected abstract String getDescription();

    @Override
    public String toString() {
      // For example, a CallProfileError with CODE_TIMEOUT prints as Error: CallProfileError,
      // [Timeout].
      return "Error: " + this.getClass().getSimpleName() + ", [" + getDescription() + "]";
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Implementations
  // ///////////////////////////////////////////////////////////////////////////
  public static class CallProfileError extends AbsError {
    /**
     * The tasks in this package use these codes for account, preference and recording lookups
     * alike.
     */
    public static enum Code {
      CODE_NOT_FOUND, CODE_DUPLICATE_FOUND, CODE_INVALID_CREDENTIALS, CODE_FORBIDDEN, CODE_SERVER, CODE_IO, CODE_TIMEOUT,
    }

    /**
     * Stored as given; a null code makes both description methods throw NullPointerException at
     * their switch, so callers must pass a constant.
     */
    private final Code mCode;

    public CallProfileError(final Code code) {
      mCode = code;
    }

    public Code getCode() {
      return mCode;
    }

    @Override
    public String getDescription(Context context) {
      String description = null;
      switch (getCode()) {
        case CODE_NOT_FOUND:
          description = context.getString(R.string.err_account_not_found);
          break;
        case CODE_DUPLICATE_FOUND:
          description = context.getString(R.string.err_account_duplicate);
          break;
        case CODE_INVALID_CREDENTIALS:
          description = context.getString(R.string.err_invalid_credentials);
          break;
        case CODE_FORBIDDEN:
          description = context.getString(R.string.err_forbidden);
          break;
        case CODE_SERVER:
          description = context.getString(R.string.err_server);
          break;
        // IO and timeout share the offline message, so the user sees the same text for both; only
        // getCode() and the English tag keep them apart.
        case CODE_IO:
        case CODE_TIMEOUT:
          description = context.getString(R.string.err_connection_offline);
          break;
        // Every Code constant has its own case above, so none of them reaches this branch; a
        // constant added without a case would get the internal-error message.
        default:
          description = context.getString(R.string.err_internal);
          break;
      }
      return description;
    }

    @Override
    protected String getDescription() {
      // Starts as Unknown, which is what remains for any constant without a case below.
      String description = "Unknown";
      switch (getCode()) {
        case CODE_NOT_FOUND:
          description = "Not found";
          break;
        case CODE_DUPLICATE_FOUND:
          description = "Duplicate";
          break;
        case CODE_INVALID_CREDENTIALS:
          description = "Credentials";
          break;
        case CODE_FORBIDDEN:
          description = "Forbidden";
          break;
        case CODE_SERVER:
          description = "Server";
          break;
        case CODE_IO:
          description = "IO";
          break;
        case CODE_TIMEOUT:
          description = "Timeout";
          break;
      }
      return description;
    }
  }

  public static class GatewayError extends AbsError {
    /**
     * Only transport failures; unlike CallProfileError there are no server-side outcomes here.
     */
    public static enum Code {
      CODE_IO, CODE_TIMEOUT,
    }

    private final Code mCode;

    public GatewayError(final Code code) {
      mCode = code;
    }

    public Code getCode() {
      return mCode;
    }

    @Override
    public String getDescription(Context context) {
      String description = null;
      switch (getCode()) {
        case CODE_IO:
        case CODE_TIMEOUT:
          description = context.getString(R.string.err_connection_offline);
          break;
        default:
          description = context.getString(R.string.err_internal);
          break;
      }
      return description;
    }

    @Override
    protected String getDescription() {
      String description = "Unknown";
      switch (getCode()) {
        case CODE_IO:
          description = "IO";
          break;
        case CODE_TIMEOUT:
          description = "Timeout";
          break;
      }
      return description;
    }
  }

  public static class SbcError extends AbsError {
    public static enum Code {
      CODE_NO_SBC_URL, CODE_IO, CODE_TIMEOUT,
    }

    private final Code mCode;

    public SbcError(final Code code) {
      mCode = code;
    }

    public Code getCode() {
      return mCode;
    }

    @Override
    public String getDescription(Context context) {
      String description = null;
      switch (getCode()) {
        // A missing SBC URL is shown with the generic server message, not the offline one.
        case CODE_NO_SBC_URL:
          description = context.getString(R.string.err_server);
          break;
        case CODE_IO:
        case CODE_TIMEOUT:
          description = context.getString(R.string.err_connection_offline);
          break;
        default:
          description = context.getString(R.string.err_internal);
          break;
      }
      return description;
    }

    @Override
    protected String getDescription() {
      String description = "Unknown";
      switch (getCode()) {
        case CODE_NO_SBC_URL:
          description = "No SBC";
          break;
        case CODE_IO:
          description = "IO";
          break;
        case CODE_TIMEOUT:
          description = "Timeout";
          break;
      }
      return description;
    }
  }

  public static class OTAConfigurationError extends AbsError {
    public static enum Code {
      CODE_VERSION, CODE_CORRUPTED, CODE_IO, CODE_TIMEOUT,
    }

    private final Code mCode;

    public OTAConfigurationError(final Code code) {
      mCode = code;
    }

    public Code getCode() {
      return mCode;
    }

    @Override
    public String getDescription(Context context) {
      String description = null;
      switch (getCode()) {
        // A version mismatch is reported to the user as an outdated app rather than as a server
        // fault.
        case CODE_VERSION:
          description = context.getString(R.string.err_app_outdated);
          break;
        case CODE_CORRUPTED:
          description = context.getString(R.string.err_config_corrupted);
          break;
        case CODE_IO:
        case CODE_TIMEOUT:
          description = context.getString(R.string.err_connection_offline);
          break;
        default:
          description = context.getString(R.string.err_internal);
          break;
      }
      return description;
    }

    @Override
    protected String getDescription() {
      String description = "Unknown";
      switch (getCode()) {
        case CODE_VERSION:
          description = "Version";
          break;
        case CODE_CORRUPTED:
          description = "Corrupted";
          break;
        case CODE_IO:
          description = "IO";
          break;
        case CODE_TIMEOUT:
          description = "Timeout";
          break;
      }
      return description;
    }
  }

  /**
   * Carries no code, so every instance yields the same invalid-argument message and the tag
   * Arguments.
   */
  public static class IllegalArgumentError extends AbsError {
    @Override
    public String getDescription(Context context) {
      return context.getString(R.string.err_invalid_argument);
    }

    @Override
    protected String getDescription() {
      return "Arguments";
    }
  }

  /**
   * Fallback for cases with no specific code, such as an unrecognised task mode; it is shown as
   * the internal-error message.
   */
  public static class UnknownError extends AbsError {
    @Override
    public String getDescription(Context context) {
      return context.getString(R.string.err_internal);
    }

    @Override
    protected String getDescription() {
      return "Internal";
    }
  }
}
