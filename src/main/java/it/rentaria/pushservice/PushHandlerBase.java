/*
 * Abstract base for app-side push handlers, built around the singleton PushMessagingHandler: it
 * registers itself as a listener when constructed and unregisters in onShutdown. It reacts to
 * connectivity and power-save changes by deciding whether to ask the handler for a fresh token. On
 * provisioning and on token arrival it delegates to the subclass's chekForTokenUploadingSafe.
 * Subclasses store the timestamps, where -1 means "none", and perform the upload. Of the listener
 * callbacks, only onTokenGot is implemented here, so subclasses must supply onAskingTokenError and
 * onMessageReceived.
 */
package it.rentaria.pushservice;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public abstract class PushHandlerBase implements PushMessagingHandler.PushMessagingHandlerListener {


    /**
     * Returns the token last stored by the handler, which is null until one arrives; it throws
     * when called off the main thread.
     */
    public String getToken() throws Throwable {
        return PushMessagingHandler.getInstance().getToken();
    }

    /**
     * registerListener throws when called off the main thread, and the error is logged here. A
     * handler built on another thread is therefore never notified.
     */
    protected PushHandlerBase() {

        try {
            PushMessagingHandler.getInstance().registerListener(this);
        }
        catch (Throwable error) {
            Logger.loge(this, "PushHandlerBase():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    /**
     * Errors are logged and not rethrown, so a call made off the main thread leaves this handler
     * registered and still notified.
     */
    public void onShutdown() {

        try {
            PushMessagingHandler.getInstance().unregisterListener(this);
        }
        catch (Throwable error) {
            Logger.loge(this, "onShutdown():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    /**
     * Unlike the other event methods here, it lets its exception reach the caller, and the boolean
     * from the upload check is discarded.
     */
    public void onAppProvisioned() throws Throwable{

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call onAppProvisioned() out of main thread");

        chekForTokenUploadingSafe("onAppProvisioned");
    }

    /**
     * A new token is requested only when an offline period longer than the hysteresis has just
     * ended. Example: with offline recorded at 1000 and hysteresis 5000, a callback at 7000 gives
     * 6000 > 5000 and renews the token, while one at 3000 gives 2000 and only clears the
     * timestamp.
     */
    public void onConnectivityChanged() {

        try {

            boolean offlineConditionDetected = checkForOfflineCondition();
            Logger.logd(this, "onConnectivityChanged():offlineConditionDetected(%b)", offlineConditionDetected);

            if (offlineConditionDetected) {

                Logger.logd(this, "onConnectivityChanged():renewing token");
                // If a request is already pending, askForToken only logs and skips it; its
                // off-main-thread exception is caught below.
                PushMessagingHandler.getInstance().askForToken();
            }
        }
        catch (Throwable error) {
            Logger.loge(this, "onConnectivityChanged():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    /**
     * Entering power save only records it through the subclass, while leaving it always asks for a
     * new token.
     */
    public void onPowerSaveModeChanged() {

        try {

            boolean isPowerSaveMode = checkForPowerSaveMode();
            Logger.logd(this, "onPowerSaveModeChanged():isPowerSaveMode(%b)", isPowerSaveMode);

            if (isPowerSaveMode)
                setPowerSaveModeActivated();
            else {
                Logger.logd(this, "onPowerSaveModeChanged():renewing token");
                PushMessagingHandler.getInstance().askForToken();
            }
        }
        catch (Throwable error) {
            Logger.loge(this, "onPowerSaveModeChanged():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    @Override
    public void onTokenGot() {
        // Runs on the main thread, because the handler posts its token notifications there.
        chekForTokenUploadingSafe("onTokenGot");
    }

    /**
     * Maximum age an uploaded token may reach before checkForPeriodicTokenUploadCondition reports
     * that it must be uploaded again.
     */
    protected abstract int getPushTokenUploadLifetimeMs();

    /**
     * Must return -1 when no upload has happened yet.
     */
    protected abstract long getLastTokenUploadTimestampMs();

    /**
     * Called with -1 to clear the stored moment and with the current time to record the first
     * offline event.
     */
    protected abstract void setLastOfflineTimestamp(long lastOfflineTimestampMs);

    /**
     * Minimum offline duration, in ms, that makes a reconnection count as an offline condition;
     * the comparison is strict.
     */
    protected abstract int getPushTokenOfflineEventHysteresisMs();

    protected abstract long getLastOfflineTimestamp();

    protected abstract boolean checkForPowerSaveMode();

    protected abstract void setPowerSaveModeActivated();

    /**
     * Callers here ignore the returned boolean.
     */
    protected abstract boolean chekForTokenUploadingSafe(String who);

    /**
     * Not called in this class and offered to subclasses. Example: with lifetime 86400000, last
     * upload 1000000 and now 87400000, the difference equals the lifetime and triggers a reload.
     * Any exception yields false.
     */
    protected boolean checkForPeriodicTokenUploadCondition() {

        boolean needToReloadToken = false;

        try {

            long lastTokenUploadTimestampMs = getLastTokenUploadTimestampMs();
            long now = System.currentTimeMillis();

            Logger.logd(this, "checkForPeriodicTokenUploadCondition():lastTokenUploadTimestampMs(%s),now(%s)",
                    CommonUtils.getLocalizedFormattedTime(lastTokenUploadTimestampMs, false),
                    CommonUtils.getLocalizedFormattedTime(now, false));

            // a token never uploaded, or uploaded too long ago, has to be uploaded again
            if ((lastTokenUploadTimestampMs == -1) || (now - lastTokenUploadTimestampMs >= getPushTokenUploadLifetimeMs()))
                needToReloadToken = true;
        }
        catch (Throwable error) {
            Logger.loge(this, "checkForPeriodicTokenUploadCondition():%s", StackTraceUtil.printStackTrace(error));
        }

        return needToReloadToken;
    }

    /**
     * Returns true only when connectivity is back and the stored offline moment is older than the
     * hysteresis. In that case the timestamp stays set, so a later call still reports true until
     * it is cleared.
     */
    protected boolean checkForOfflineCondition() {

        boolean offlineConditionDetected = false;

        try {

            boolean hasConnectivity = CommonUtils.isNetworkConnectionAvailable();
            long lastOfflineTimestampMs = getLastOfflineTimestamp();
            long now = System.currentTimeMillis();

            Logger.logd(this, "checkForOfflineCondition():hasConnectivity(%b),lastOfflineTimestampMs(%s),now(%s)",
                    hasConnectivity,
                    CommonUtils.getLocalizedFormattedTime(lastOfflineTimestampMs, false),
                    CommonUtils.getLocalizedFormattedTime(now, false));

            if (hasConnectivity) {

                // the stored offline timestamp is cleared only when no offline condition is detected
                if ((lastOfflineTimestampMs != -1) && (now - lastOfflineTimestampMs > getPushTokenOfflineEventHysteresisMs()))
                    offlineConditionDetected = true;
                else
                    setLastOfflineTimestamp(-1);
            }
            else {

                // Only the first offline event is recorded, so repeated offline callbacks do not
                // move the start of the period forward.
                if (lastOfflineTimestampMs == -1)
                    setLastOfflineTimestamp(now);
            }
        }
        catch (Throwable error) {
            Logger.loge(this, "checkForOfflineCondition():%s", StackTraceUtil.printStackTrace(error));
        }

        return offlineConditionDetected;
    }
}
