/*
 * Forwards log messages to Logger only when they are at or above a minimum priority, using the
 * android.util.Log levels. Each method checks isLoggable with its own level before it delegates.
 * With mMinLevel at ERROR, only the loge variants pass.
 */
package it.rentaria.commons.utils;

import android.util.Log;

public abstract class FilteredLogger extends Logger
{
    /**
     * Copies of the android.util.Log priorities, from VERBOSE (2) to ASSERT (7), so that
     * isLoggable compares plain ints.
     */
    public static int VERBOSE = Log.VERBOSE;
    public static int DEBUG = Log.DEBUG;
    public static int INFO = Log.INFO;
    public static int WARN = Log.WARN;
    public static int ERROR = Log.ERROR;
    public static int ASSERT = Log.ASSERT;

    private static int mMinLevel = ERROR;

    /**
     * Example: DEBUG is 3 and the minimum is 6, so 3 >= 6 is false and logd prints nothing.
     */
    public static boolean isLoggable(final int level)
    {
        return level >= mMinLevel;
    }

    public static void logv(Object obj, String format, Object... args)
    {
        if (isLoggable(VERBOSE))
            Logger.logv(obj,
                    format,
                    args);
    }

    public static void logd(final Object obj,
                            final String format,
                            final Object... args)
    {
        if (isLoggable(DEBUG))
            Logger.logd(obj, format, args);
    }

    public static void logi(final Object obj,
                            final String format,
                            final Object... args)
    {
        if (isLoggable(INFO))
            Logger.logi(obj, format, args);
    }

    public static void logw(final Object obj,
                            final String format,
                            final Object... args)
    {
        if (isLoggable(WARN))
            Logger.logw(obj, format, args);
    }

    public static void loge(final Object obj,
                            final String format,
                            final Object... args)
    {
        if (isLoggable(ERROR))
            Logger.loge(obj, format, args);
    }

    /**
     * Logs the full stack trace as a single string message.
     */
    public static void loge(final Object obj, final Throwable th)
    {
        if (isLoggable(ERROR))
            Logger.loge(obj, "%s", StackTraceUtil.printStackTrace(th));
    }
}
