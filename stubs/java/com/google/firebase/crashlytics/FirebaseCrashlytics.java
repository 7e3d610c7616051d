// Stand-in for Firebase Crashlytics: accepts every call, sends nothing, logs the call.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is only logged; the library keeps it across launches.
     */
    public void setCrashlyticsCollectionEnabled(final boolean enabled) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled(" + enabled + ")");
    }

    public void setCustomKey(final String key, final String value) {
        Log.d(TAG, "setCustomKey(" + key + ", " + value + ")");
    }

    public void setUserId(final String identifier) {
        Log.d(TAG, "setUserId(" + identifier + ")");
    }

    public void recordException(final Throwable throwable) {
        Log.d(TAG, "recordException()", throwable);
    }

    public void log(final String message) {
        Log.d(TAG, "log(" + message + ")");
    }
}
