/*
 * Callback contract for four activity lifecycle events, each passed the activity concerned.
 */
package it.rentaria.commons.utils;

import android.app.Activity;

public interface ActivityLifeCycleListener {
    void onActivityCreated(final Activity activity);
    void onActivityDestroyed(final Activity activity);
    void onActivityStarted(final Activity activity);
    void onActivityStopped(final Activity activity);
}
