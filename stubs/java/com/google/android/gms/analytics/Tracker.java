// Stand-in for Google Analytics' (Play services) Tracker: accepts every call, sends nothing, logs
// the call.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void enableAdvertisingIdCollection(final boolean enabled) {
        Log.d(TAG, "enableAdvertisingIdCollection(" + enabled + ")");
    }

    public void enableExceptionReporting(final boolean enabled) {
        Log.d(TAG, "enableExceptionReporting(" + enabled + ")");
    }

    public void setAppVersion(final String version) {
        Log.d(TAG, "setAppVersion(" + version + ")");
    }

    public void setScreenName(final String screenName) {
        Log.d(TAG, "setScreenName(" + screenName + ")");
    }

    public void setClientId(final String clientId) {
        Log.d(TAG, "setClientId(" + clientId + ")");
    }

    /**
     * Nothing is stored here; the library's tracker adds values set on it to every later hit it
     * sends.
     */
    public void set(final String key, final String value) {
        Log.d(TAG, "set(" + key + ", " + value + ")");
    }

    public void send(final Map<String, String> params) {
        Log.d(TAG, "send(" + params + ")");
    }
}
