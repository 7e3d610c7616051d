// Stand-in for the Facebook SDK's FacebookSdk: keeps the debug switch and logs the calls.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean sDebugEnabled;

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(final boolean enabled) {
        Log.d(TAG, "setIsDebugEnabled(" + enabled + ")");
        sDebugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static void addLoggingBehavior(final LoggingBehavior behavior) {
        Log.d(TAG, "addLoggingBehavior(" + behavior + ")");
    }
}
