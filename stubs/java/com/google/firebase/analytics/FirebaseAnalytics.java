// Stand-in for Firebase Analytics: accepts every call, sends nothing, logs the call.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(final Context context) {
        return INSTANCE;
    }

    /**
     * Names go unchecked; the library drops events whose names break its naming rules.
     */
    public void logEvent(final String name, final Bundle params) {
        Log.d(TAG, "logEvent(" + name + ", " + params + ")");
    }

    public void setUserId(final String id) {
        Log.d(TAG, "setUserId(" + id + ")");
    }

    public void setUserProperty(final String name, final String value) {
        Log.d(TAG, "setUserProperty(" + name + ", " + value + ")");
    }
}
