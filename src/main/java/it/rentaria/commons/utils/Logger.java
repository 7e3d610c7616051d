/*
 * Static logging front end for the Android system log under one shared tag. Each public method
 * prefixes the caller's class name, formats the message only when arguments are given, and passes
 * it to doLog. doLog splits text longer than MAX_MSG_LENGTH into labelled chunks. nativeLog writes
 * each piece to Log and, when forwarding is enabled through setTag, also to CrashMonitor.
 */
package it.rentaria.commons.utils;

import android.util.Log;

@SuppressWarnings("unused")
public abstract class Logger
{
    /**
     * Longest text, in characters, written in one system log call; longer messages are split in
     * doLog.
     */
    private static final int MAX_MSG_LENGTH = 4000;
    private static final String LOG_TAG_DEFAULT = "Mtalk";
    private static final String LOG_MEMORY_DEBUG_PREFIX = "[MemDebug]";

    /**
     * When true, nativeLog also passes every line it writes to CrashMonitor.log.
     */
    private static boolean mCrashlitycsForwarding;
    private static String mTag;

    //Init
    static
    {
        // Until setTag is called, lines go out under the default tag without forwarding.
        setTag(LOG_TAG_DEFAULT, false);
    }

    //======================================================================================================================================
    //Public Methods
    //======================================================================================================================================

    public static void logv(Object thizz, String message, Object... values)
    {
        doLog(Log.INFO, mTag, formatMsg(thizz, message, values));
    }

    public static void logd(Object thizz, String message, Object... values)
    {
        doLog(Log.INFO, mTag, formatMsg(thizz, message, values));
    }

    public static void logi(Object thizz, String message, Object... values)
    {
        doLog(Log.INFO, mTag, formatMsg(thizz, message, values));
    }

    public static void logw(Object thizz, String message, Object... values)
    {
        doLog(Log.WARN, mTag, formatMsg(thizz, message, values));
    }

    public static void loge(Object thizz, String message, Object... values)
    {
        doLog(Log.ERROR, mTag, formatMsg(thizz, message, values));
    }

    public static void loge(Object thizz, Throwable throwable)
    {
        // The trace is passed as an argument to "%s", so percent signs inside it are not read as
        // format specifiers.
        loge(thizz, "%s", StackTraceUtil.printStackTrace(throwable));
    }

    public static void logMemoryDebug(Object thizz, String message, Object... values)
    {
        // The message is formatted here and passed as an argument, so the outer "%s:%s" does not
        // parse it again.
        logd(thizz, "%s:%s", LOG_MEMORY_DEBUG_PREFIX, message != null ? stringFormat(message, values) : null);
    }

    public static void setTag(String tag, boolean forwardToCrashlitycs)
    {
        mTag = tag;
        mCrashlitycsForwarding = forwardToCrashlitycs;
    }

    public static String getTag()
    {
        return mTag;
    }

    //======================================================================================================================================
    //Private Methods
    //======================================================================================================================================

    private static String stringFormat(String message, Object... values)
    {
        // With no arguments the message is returned as is, so a literal '%' is safe; with
        // arguments, String.format throws on a bad pattern.
        if (values == null || values.length == 0)
        {
            return message;
        }

        return String.format(message, values);
    }

    private static String formatMsg(Object thizz, String message, Object... values)
    {
        String msg;
        if (thizz == null)
        {
            msg = stringFormat(message, values);
        }
        else
        {
            // Example: a FontsCache caller produces
            // "it.rentaria.commons.utils.FontsCache:getFont():..." with the fully qualified class
            // name.
            msg = String.format("%s:%s", thizz.getClass().getName(), stringFormat(message, values));
        }

        return msg;
    }

    private static void doLog(int level, String tag, String message)
    {
        if (message == null)
        {
            // Passed straight through, since message.length() below would throw on null.
            nativeLog(level, tag, message);
            return;
        }

        int msgLength = message.length();
        if (msgLength <= MAX_MSG_LENGTH)
        {
            nativeLog(level, tag, message);
            return;
        }

        //Split long messages into chunks the system log can hold
        try
        {
            String chunk;
            int startLimit, endLimit;
            int chunksCounter = 0;
            // Chunks are labelled by zero-based index over totalChunks. Example: 9000 characters
            // gives totalChunks 2 and three chunks, [0,4000) as 0/2, [4000,8000) as 1/2 and
            // [8000,9000) as 2/2.
            int totalChunks = msgLength / MAX_MSG_LENGTH;

            for (int x = 0; x <= totalChunks; x++)
            {
                chunksCounter++;
                startLimit = x * MAX_MSG_LENGTH;

                // Once the chunk end reaches the message length, the last chunk takes everything
                // from its start to the end.
                if (chunksCounter * MAX_MSG_LENGTH >= msgLength)
                {
                    chunk = String.format("[CHUNK(%d/%d)]:%s", x, totalChunks, message.substring(x * MAX_MSG_LENGTH));
                }
                else
                {
                    endLimit = chunksCounter * MAX_MSG_LENGTH;
                    chunk = String.format("[CHUNK(%d/%d)]:%s", x, totalChunks, message.substring(startLimit, endLimit));
                }

                nativeLog(level, tag, chunk);
            }
        }
        catch (Throwable throwable)
        {
            // A failure while splitting logs its own stack trace at ERROR instead of propagating
            // from the logging call.
            nativeLog(Log.ERROR, tag, String.format("doLog:%s", StackTraceUtil.printStackTrace(throwable)));
        }
    }

    private static void nativeLog(int level, String tag, String message)
    {
        if (mCrashlitycsForwarding)
        {
            // Forwarding happens before the level check, so even a level not handled by the switch
            // below reaches CrashMonitor.
            CrashMonitor.log(level, tag, message);
        }

        // A level outside these five is not written to the system log.
        switch (level)
        {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
        }
    }

    //======================================================================================================================================
}
