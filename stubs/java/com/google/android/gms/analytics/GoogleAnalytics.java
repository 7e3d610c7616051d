// Stand-in for Google Analytics (Play services): accepts every call, sends nothing, logs the call.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(final Context context) {
        return INSTANCE;
    }

    public void setDryRun(final boolean dryRun) {
        Log.d(TAG, "setDryRun(" + dryRun + ")");
    }

    public void setLogger(final Logger logger) {
        Log.d(TAG, "setLogger(" + logger + ")");
    }

    public Tracker newTracker(final String trackingId) {
        Log.d(TAG, "newTracker(" + trackingId + ")");
        // The tracking id goes only to the log; the new Tracker keeps none of it.
        return new Tracker();
    }

    public void dispatchLocalHits() {
        Log.d(TAG, "dispatchLocalHits()");
    }

    public void setLocalDispatchPeriod(final int dispatchPeriod) {
        Log.d(TAG, "setLocalDispatchPeriod(" + dispatchPeriod + ")");
    }
}
