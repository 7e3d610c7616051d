// Stand-in for Google Analytics' (Play services) ExceptionReporter: logs the uncaught exception,
// sends nothing, and hands it on to the original handler.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    public ExceptionReporter(final Tracker tracker, final Thread.UncaughtExceptionHandler originalHandler, final Context context) {
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        Log.d("ExceptionReporter", "uncaughtException(" + thread.getName() + ")", throwable);
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
