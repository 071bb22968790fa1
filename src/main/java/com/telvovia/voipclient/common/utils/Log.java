package com.telvovia.voipclient.common.utils;

/**
 * Logging class.
 */
public class Log
{
    /** Log tag. */
    public static final String TAG = "freeconfcall";

    /**
     * Prefixes each message with the class name under the shared TAG. Example: a Logger for class
     * Foo logs d("x") as "[Foo]: x". Anonymous classes have an empty simple name, giving "[]: ".
     */
    public static class Logger
    {
        private final String mClassName;

        public Logger(final Class<?> clz)
        {
            this(clz.getSimpleName());
        }

        public Logger(final String className)
        {
            mClassName = className;
        }

        private String getPrefix()
        {
            return "[" + mClassName + "]: ";
        }

        public void v(String message)
        {
            Log.v(getPrefix() + message);
        }

        public void v(String message, Throwable throwable)
        {
            Log.v(getPrefix() + message, throwable);
        }

        public void d(String message)
        {
            Log.d(getPrefix() + message);
        }

        public void d(String message, Throwable throwable)
        {
            Log.d(getPrefix() + message, throwable);
        }

        public void i(String message)
        {
            Log.i(getPrefix() + message);
        }

        public void i(String message, Throwable throwable)
        {
            Log.i(getPrefix() + message, throwable);
        }

        public void w(String message)
        {
            Log.w(getPrefix() + message);
        }

        public void w(String message, Throwable throwable)
        {
            Log.w(getPrefix() + message, throwable);
        }

        public void e(String message)
        {
            Log.e(getPrefix() + message);
        }

        public void e(String message, Throwable throwable)
        {
            Log.e(getPrefix() + message, throwable);
        }
    }

    // ========================================================================
    // Operations
    // ========================================================================

    /**
     * Logs common message
     * 
     * @param level
     *            Message level
     * @param tag
     *            Event tag
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    private static void doLog(final int level, final String tag, final String message, final Throwable exception)
    {
        // Verbose, debug and info messages are emitted only in debug mode. Warn, error and assert
        // always pass.
        if(Build.isDebugMode() || (level == android.util.Log.ASSERT) || (level == android.util.Log.ERROR) || (level == android.util.Log.WARN))
        {
            switch(level)
            {
                case android.util.Log.VERBOSE:
                {
                    if(exception != null)
                    {
                        android.util.Log.v(tag, message, exception);
                    }
                    else
                    {
                        android.util.Log.v(tag, message);
                    }
                    break;
                }

                case android.util.Log.DEBUG:
                {
                    if(exception != null)
                    {
                        android.util.Log.d(tag, message, exception);
                    }
                    else
                    {
                        android.util.Log.d(tag, message);
                    }
                    break;
                }

                case android.util.Log.INFO:
                {
                    if(exception != null)
                    {
                        android.util.Log.i(tag, message, exception);
                    }
                    else
                    {
                        android.util.Log.i(tag, message);
                    }
                    break;
                }

                case android.util.Log.WARN:
                {
                    if(exception != null)
                    {
                        android.util.Log.w(tag, message, exception);
                    }
                    else
                    {
                        android.util.Log.w(tag, message);
                    }
                    break;
                }

                case android.util.Log.ERROR:
                // ASSERT is written at error level, not through android.util.Log's assert methods.
                case android.util.Log.ASSERT:
                {
                    if(exception != null)
                    {
                        android.util.Log.e(tag, message, exception);
                    }
                    else
                    {
                        android.util.Log.e(tag, message);
                    }
                    break;
                }

                default:
                {
                    // An unknown level fails loudly in debug mode.
                    if(Build.isDebugMode())
                    {
                        throw new AssertionError("Invalid log type: " + level);
                    }
                    android.util.Log.e(tag, "Invalid log type: " + level);
                    break;
                }
            }
        }
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     */
    public static void v(String message)
    {
        // A null exception selects the overload without a Throwable.
        v(message, null);
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    public static void v(String message, final Throwable exception)
    {
        // All static methods log under the single TAG; per-class context comes only from Logger's
        // prefix.
        doLog(android.util.Log.VERBOSE, TAG, message, exception);
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     */
    public static void d(String message)
    {
        d(message, null);
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    public static void d(String message, final Throwable exception)
    {
        doLog(android.util.Log.DEBUG, TAG, message, exception);
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     */
    public static void i(String message)
    {
        i(message, null);
    }

    /**
     * Logs debugging message that could be enabled/disabled in runtime depending on build version
     * (debug or release)
     * 
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    public static void i(String message, final Throwable exception)
    {
        doLog(android.util.Log.INFO, TAG, message, exception);
    }

    /**
     * Logs warning message, regardless of build version
     * 
     * @param message
     *            Message
     */
    public static void w(String message)
    {
        w(message, null);
    }

    /**
     * Logs warning message, regardless of build version
     * 
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    public static void w(String message, final Throwable exception)
    {
        // Passes the debug-mode gate, so it is logged in every build.
        doLog(android.util.Log.WARN, TAG, message, exception);
    }

    /**
     * Logs error message, regardless of build version
     * 
     * @param message
     *            Message
     */
    public static void e(String message)
    {
        e(message, null);
    }

    /**
     * Logs error message, regardless of build version
     * 
     * @param message
     *            Message
     * @param exception
     *            Exception (optional)
     */
    public static void e(String message, final Throwable exception)
    {
        // Always logged. Encryption.encryptString also reports its failures here.
        doLog(android.util.Log.ERROR, TAG, message, exception);
    }
}
