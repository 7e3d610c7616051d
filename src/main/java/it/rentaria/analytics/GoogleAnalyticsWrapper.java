/*
 * Abstract analytics backend whose factory picks a concrete implementation and whose static
 * helpers forward library log messages to the app logger. A caller arms a new session with
 * setNewSession. The next hit a subclass builds takes the stored dimensions through
 * checkForStartNewSessionAndClear, which hands them over once. The factory returns null when Play
 * Services are not requested, the availability checks fail, or setup throws, so callers must check
 * the result.
 */
package it.rentaria.analytics;

import android.content.Context;

import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.List;

public abstract class GoogleAnalyticsWrapper {
    /**
     * Static, so the debug flag of the most recently constructed wrapper controls logging for
     * every instance and for the static log helpers.
     */
    protected static boolean mDebug;

    protected Context mAppContext = null;
    protected String mTrackingId = null;
    private List<CustomDimension> mStartNewSessionDimensions = null;

    @SuppressWarnings("unused")
    private GoogleAnalyticsWrapper() {
    }

    protected GoogleAnalyticsWrapper(Context appContext, String trackingId, boolean debug) {
        super();

        mAppContext = appContext;
        mTrackingId = trackingId;
        mDebug = debug;
    }

    public abstract void dispatchLocalHits() throws Throwable;

    public abstract Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() throws Throwable;

    /**
     * Passing null cancels a pending session start. Calling this twice before a hit keeps only the
     * last list.
     */
    public void setNewSession(List<CustomDimension> startNewSessionDimensions) throws Throwable {
        mStartNewSessionDimensions = startNewSessionDimensions;
    }

    /**
     * Reads the field and then nulls it, so only the first hit built after setNewSession receives
     * the list. Later hits get null.
     */
    protected final List<CustomDimension> checkForStartNewSessionAndClear() {
        List<CustomDimension> mStartNewSessionDimensionsCopy = mStartNewSessionDimensions;
        mStartNewSessionDimensions = null;

        return mStartNewSessionDimensionsCopy;
    }

    static GoogleAnalyticsWrapper createInstance(Context context, String trackingId, boolean usePlayServicesIfAvailable, boolean debug, boolean secure) throws Throwable {
        GoogleAnalyticsWrapper result = null;

        if (usePlayServicesIfAvailable) {
            try {
                if (ApiLevel.supports(9) && GoogleAnalyticsPlayServices.isGooglePlayServicesAvailable()) {
                    // use GoogleAnalytics and PlayService
                    result = new GoogleAnalyticsPlayServices(context, trackingId, debug, secure);
                    Logger.logd(null, "GoogleAnalyticsWrapper:createInstance():using GoogleAnalyticsPlayServices");
                }
            } catch (Throwable throwable) {
                // Any throwable from the checks or the constructor is logged and swallowed,
                // leaving result null instead of failing the manager.
                Logger.loge(null, "GoogleAnalyticsWrapper:createInstance():%s", StackTraceUtil.printStackTrace(throwable));
            }
        }

        return result;
    }

    public abstract void onViewChanged(String view, List<CustomDimension> customDimensionList) throws Throwable;

    public abstract void sendEvent(String category, String action, String label, Long value, List<CustomDimension> customDimensionList) throws Throwable;

    public abstract void sendTiming(String category, String name, String label, Long value, List<CustomDimension> customDimensionList) throws Throwable;

    public abstract void setAppVersion(String version) throws Throwable;

    public abstract void setLocalDispatchPeriod(int dispatchPeriod) throws Throwable;

    public abstract void setUserId(String userId) throws Throwable;

    public abstract void setClientId(String clientId) throws Throwable;

    /**
     * Each helper logs only when mDebug is set, using the current manager as the log source. That
     * source is null if no manager exists yet.
     */
    protected static void error(Exception exception) {
        if (mDebug) Logger.loge(GoogleAnalyticsManagerBase.getInstance(), exception);
    }

    protected static void error(String msg) {
        if (mDebug) Logger.loge(GoogleAnalyticsManagerBase.getInstance(), msg);
    }

    protected static void info(String msg) {
        if (mDebug) Logger.logi(GoogleAnalyticsManagerBase.getInstance(), msg);
    }

    protected static void verbose(String msg) {
        if (mDebug) Logger.logv(GoogleAnalyticsManagerBase.getInstance(), msg);
    }

    protected static void warn(String msg) {
        if (mDebug) Logger.logw(GoogleAnalyticsManagerBase.getInstance(), msg);
    }
}
