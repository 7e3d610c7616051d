/*
 * Google Analytics backend built on the Play Services tracker. The constructor configures the
 * GoogleAnalytics instance and creates one tracker for the tracking id. Each screen view, event or
 * timing call creates a hit builder, lets the matching setCustomDimensionsAndCheckForNewSession
 * overload add the pending session-start dimensions and the caller's dimensions, and sends the hit
 * through that tracker. The nested logger routes library log output into the wrapper's static
 * helpers. Failures propagate to the caller as Throwable.
 */
package it.rentaria.analytics;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;

import java.util.List;

public class GoogleAnalyticsPlayServices extends GoogleAnalyticsWrapper
{
    /**
     * Measurement Protocol session-control parameter; the value start makes the hit begin a new
     * session.
     */
    private static final String PARAMETER_SESSION_CONTROL = "&sc";

    private GoogleAnalytics mGaInstance = null;
    private Tracker mGaTracker = null;

    public GoogleAnalyticsPlayServices(Context context, String id, boolean debug, boolean secure) throws Throwable
    {
        super(context, id, debug);

        mGaInstance = GoogleAnalytics.getInstance(context);
        // Dry run is forced off, so hits are really dispatched even when debug logging is on.
        mGaInstance.setDryRun(false);
        mGaInstance.setLogger(new GAPlayServicesLogger());

        // Uses mTrackingId, which the superclass constructor has already set.
        mGaTracker = mGaInstance.newTracker(mTrackingId);

        // Advertising id collection and automatic exception reporting are enabled on every tracker
        // built here.
        mGaTracker.enableAdvertisingIdCollection(true);

        mGaTracker.enableExceptionReporting(true);
    }

    /**
     * Call this after the other builder fields are set and just before build, because it consumes
     * the pending session-start list. If the builder is then discarded, that session start is
     * lost.
     */
    private void setCustomDimensionsAndCheckForNewSession(HitBuilders.EventBuilder builder, List<CustomDimension> customDimensionList)
    {
        if (builder == null)
        {
            // nothing to do
            return;
        }

        List<CustomDimension> startNewSessionDimensions = checkForStartNewSessionAndClear();
        if (startNewSessionDimensions != null)
        {
            if (mDebug) Logger.logd(this, "setCustomDimensionsAndCheckForNewSession():start new session");

            // The caller's list is applied afterwards, so it wins on a shared index. For example,
            // if the session list sets index 1 to a and the caller sets index 1 to b, the hit
            // carries b.
            builder.set(PARAMETER_SESSION_CONTROL, "start");
            builder.setNewSession();

            // sets startNewSessionDimensions
            for (CustomDimension customDimension : startNewSessionDimensions)
            {
                // A null element in either list throws NullPointerException out to the caller.
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }

        // if customDimensionList is not null sets the list of dimensions
        if (customDimensionList != null)
        {
            for (CustomDimension customDimension : customDimensionList)
            {
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }
    }

    /**
     * Same steps as the event overload, for screen-view hits.
     */
    private void setCustomDimensionsAndCheckForNewSession(HitBuilders.ScreenViewBuilder builder, List<CustomDimension> customDimensionList)
    {
        if (builder == null)
        {
            // nothing to do
            return;
        }

        List<CustomDimension> startNewSessionDimensions = checkForStartNewSessionAndClear();
        if (startNewSessionDimensions != null)
        {
            if (mDebug) Logger.logd(this, "setCustomDimensionsAndCheckForNewSession():start new session");

            builder.set(PARAMETER_SESSION_CONTROL, "start");
            builder.setNewSession();

            // sets startNewSessionDimensions
            for (CustomDimension customDimension : startNewSessionDimensions)
            {
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }

        // if customDimensionList is not null sets the list of dimensions
        if (customDimensionList != null)
        {
            for (CustomDimension customDimension : customDimensionList)
            {
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }
    }

    /**
     * Same steps as the event overload, for timing hits.
     */
    private void setCustomDimensionsAndCheckForNewSession(HitBuilders.TimingBuilder builder, List<CustomDimension> customDimensionList)
    {
        if (builder == null)
        {
            // nothing to do
            return;
        }

        List<CustomDimension> startNewSessionDimensions = checkForStartNewSessionAndClear();
        if (startNewSessionDimensions != null)
        {
            if (mDebug) Logger.logd(this, "setCustomDimensionsAndCheckForNewSession():start new session");

            builder.set(PARAMETER_SESSION_CONTROL, "start");
            builder.setNewSession();

            // sets startNewSessionDimensions
            for (CustomDimension customDimension : startNewSessionDimensions)
            {
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }

        // if customDimensionList is not null sets the list of dimensions
        if (customDimensionList != null)
        {
            for (CustomDimension customDimension : customDimensionList)
            {
                builder.setCustomDimension(customDimension.getIndex(), customDimension.getValue());
            }
        }
    }

    /**
     * Checks against the application context and not a passed one. Only ConnectionResult.SUCCESS
     * counts as available, so any other status, such as services needing an update, gives false.
     */
    public static boolean isGooglePlayServicesAvailable() throws Throwable
    {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        return instance != null && instance.isGooglePlayServicesAvailable(Application.getInstance()) == ConnectionResult.SUCCESS;
    }

    @Override
    public void dispatchLocalHits() throws Throwable
    {
        // Dispatching and the dispatch period act on the GoogleAnalytics instance, not on this
        // tracker.
        mGaInstance.dispatchLocalHits();
    }

    @Override
    public void setLocalDispatchPeriod(int dispatchPeriod) throws Throwable
    {
        mGaInstance.setLocalDispatchPeriod(dispatchPeriod);
    }

    @Override
    public void setAppVersion(String version) throws Throwable
    {
        mGaTracker.setAppVersion(version);
    }

    @Override
    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() throws Throwable
    {
        // Captures the default handler current at call time, so the reporter forwards to whatever
        // was installed before it. Each call creates a new reporter.
        return new ExceptionReporter(mGaTracker, Thread.getDefaultUncaughtExceptionHandler(), mAppContext);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void onViewChanged(String view, List<CustomDimension> customDimensionList) throws Throwable
    {
        // The screen name is set on the tracker, not on the hit, so it stays and is attached to
        // later events and timings from this tracker too.
        mGaTracker.setScreenName(view);

        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        setCustomDimensionsAndCheckForNewSession(screenViewBuilder, customDimensionList);

        mGaTracker.send(screenViewBuilder.build());
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void sendEvent(String category, String action, String label, Long value, List<CustomDimension> customDimensionList) throws Throwable
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
        // The label is passed through even when null. The value is set only when non-null, so a
        // null Long sends the event without a value.
        builder.setLabel(label);
        if (value != null) builder.setValue(value);

        setCustomDimensionsAndCheckForNewSession(builder, customDimensionList);

        mGaTracker.send(builder.build());
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void sendTiming(String category, String name, String label, Long value, List<CustomDimension> customDimensionList) throws Throwable
    {
        // The name becomes the timing variable, and the value is the timing in milliseconds as the
        // library reads it.
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();

        builder.setCategory(category);
        builder.setVariable(name);
        builder.setLabel(label);

        if (value != null) builder.setValue(value);

        setCustomDimensionsAndCheckForNewSession(builder, customDimensionList);

        mGaTracker.send(builder.build());
    }

    @Override
    public void setUserId(String userId) throws Throwable
    {
        // Set as the raw &uid tracker field, so it stays on every later hit from this tracker
        // until it is replaced.
        mGaTracker.set("&uid", userId);
    }

    @Override
    public void setClientId(String clientId) throws Throwable
    {
        mGaTracker.setClientId(clientId);
    }

    /**
     * Adapter that passes library log calls to the wrapper's static helpers, which drop them
     * unless debug is on.
     */
    private static class GAPlayServicesLogger implements com.google.android.gms.analytics.Logger
    {
        /**
         * Static, so the level set through any logger instance is shared by all of them. It starts
         * at 0.
         */
        static int mLevel;

        @Override
        public void error(Exception exception)
        {
            GoogleAnalyticsWrapper.error(exception);
        }

        @Override
        public void error(String msg)
        {
            GoogleAnalyticsWrapper.error(msg);
        }

        @Override
        public void info(String msg)
        {
            GoogleAnalyticsWrapper.info(msg);
        }

        @Override
        public int getLogLevel()
        {
            return mLevel;
        }

        @Override
        public void setLogLevel(int logLevel)
        {
            mLevel = logLevel;
        }

        @Override
        public void verbose(String msg)
        {
            GoogleAnalyticsWrapper.verbose(msg);
        }

        @Override
        public void warn(String msg)
        {
            GoogleAnalyticsWrapper.warn(msg);
        }
    }
}
