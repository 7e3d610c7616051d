package it.rentaria.mtalk.protocol;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.receiver.PowerSaveModeChangedReceiver;

/**
 * Singleton that owns this app's untimed partial wake lock, the temporary screen-on wake lock and
 * the power and keyguard state queries.
 */
public class PowerHandler {
    private static final boolean DEBUG_MODE = false;

    /**
     * Private singleton Holder, built on-demand only when first referenced by {@link #getInstance()} static method
     */
    private static class SingletonHolder {
        public static final PowerHandler INSTANCE = new PowerHandler();
    }

    /**
     * Return the singleton, initializing it if needed
     * @return PowerHandler The initialized object
     */
    public static PowerHandler getInstance() {
        return PowerHandler.SingletonHolder.INSTANCE;
    }

    public enum AwakeStatus {
        ACQUIRE,
        RELEASE,
        RESET
    }

    private PowerSaveModeChangedReceiver mPowerSaveModeChangedReceiver;

    private PowerHandler() {
        Application application = Application.getInstance();

        this.mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);

        this.mPowerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // Reference counted: every acquire() needs its own release() before the lock is really
        // freed. mUntimedWakeLockReference mirrors that count so RESET knows how many releases to
        // issue.
        this.mUntimedWakeLock = this.mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "_mUntimedWakeLock");
        this.mUntimedWakeLock.setReferenceCounted(true);
        this.mUntimedWakeLockReference = 0;

        setWiFiSleepPolicy();

        // ACTION_POWER_SAVE_MODE_CHANGED exists only from API 21. Below that the receiver stays
        // null, and onShutdown checks for that before unregistering.
        if (ApiLevel.supports(21)) {
            mPowerSaveModeChangedReceiver = new PowerSaveModeChangedReceiver();
            application.registerReceiver(mPowerSaveModeChangedReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }

    }

    /**
     * Drops every outstanding untimed wake lock reference first, then unregisters the power save
     * receiver if one was registered.
     */
    public void onShutdown() {
        // Reset untimed wakelock, if any
        setDeviceAwakeStatus(PowerHandler.AwakeStatus.RESET);

        if (mPowerSaveModeChangedReceiver != null) {
            Application.getInstance().unregisterReceiver(mPowerSaveModeChangedReceiver);
        }
    }

    private final KeyguardManager mKeyguardManager;

    private final PowerManager mPowerManager;

    private final PowerManager.WakeLock mUntimedWakeLock;
    private int mUntimedWakeLockReference;

    /**
     * Modify WiFi sleeping behavior system wide.
     * Some phones implement the policy by disabling WiFi when the device goes to sleep. This mode
     * is available to change that beaviour.
     *
     *  System.WIFI_SLEEP_POLICY_NEVER will prevent WiFi from turning in sleep. This, most of the time
     *  last the battery of your device, but at least we are sure that you can always connect to the
     *  radio system.
     */
    private void setWiFiSleepPolicy() {
        // Any failure while writing the system setting is swallowed, so the singleton's
        // constructor never fails because of it.
        try {
            ApiLevel.supports(17);
            ApiLevel.supports(17);
            if (Settings.System.putInt(Application.getInstance().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER)) {
                Logger.logd(this, "setWiFiSleepPolicy():ok");
            } else {
                Logger.logw(this, "setWiFiSleepPolicy():unable to modify WiFi sleep mode");
            }
        } catch (Throwable t) {
            // nothing to do
        }
    }

    /**
     * Acquires the wake lock with the specified timeout.
     *
     * @param wakeLock The WakeLock to acquire
     */
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        // 600000 ms = 10 × 60 × 1000, the same timeout that setDeviceAwakeStatus(ACQUIRE) uses.
        final long TIMEOUT = 600000L; // millis = 10 minutes
        if (wakeLock != null) {
            // Acquires only when the lock is not already held. Repeated calls therefore neither
            // stack references nor extend the timeout.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(TIMEOUT);
            }
        }
    }

    /**
     * Releases the wake lock.
     *
     * @param wakeLock The WakeLock to release
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            // Releasing a reference-counted lock that is not held throws, so release only when
            // isHeld() is true.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Creates a new wake lock with the specified level and tag.
     *
     * @param levelAndFlags Combination of wake lock levels and flags.
     * @param tag           Your class name (or other tag) for debugging purposes.
     * @see android.os.PowerManager#newWakeLock(int, String)
     */
    public static PowerManager.WakeLock createWakeLock(int levelAndFlags, String tag) {
        return PowerHandler.getInstance().mPowerManager.newWakeLock(levelAndFlags, tag);
    }

    /**
     * Turn on the screen temporarily
     * @param keepScreenOnAfterRelease <code>true</code> if the screen should stay on a little longer after the lock is released. Otherwise, <code>false</code>
     */
    public static void turnOnScreen(boolean keepScreenOnAfterRelease) {

        try {
            PowerHandler handler = PowerHandler.getInstance();
            if (!handler.isScreenOn()) {
                Logger.logd(null, "PowerHandler:turnOnScreen()");
                // ON_AFTER_RELEASE keeps the screen on for a little while after the lock goes; it
                // is dropped when keepScreenOnAfterRelease is false.
                int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                if (!keepScreenOnAfterRelease) {
                    flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                }
                PowerManager.WakeLock temporaryWakeLock = handler.mPowerManager.newWakeLock(flags, handler.getClass().getName() + "_temporaryFullWakeLock");
                // The 500 ms timeout releases the lock by itself, so no reference to it is kept.
                temporaryWakeLock.acquire(500);
            }
        } catch (Throwable t) {
            Logger.loge(null, "PowerHandler:turnOnScreen():Exception");
        }
    }

    /**
     * Start keeping device awake. If other calls to the same method have made to this method, then a reset
     * must be performed, in order to start return to normal device behavior
     * @param awakeStatus Indicates if device should be kept (or released) still awake
     */
    public static void setDeviceAwakeStatus(PowerHandler.AwakeStatus awakeStatus) {
        try {
            PowerHandler handler = PowerHandler.getInstance();

            // Locking on the wake lock keeps the acquire or release and the counter update
            // together as one step.
            synchronized (handler.mUntimedWakeLock) {
                switch (awakeStatus) {
                    case ACQUIRE:
                        // The counter is incremented only after acquire() returns, so an acquire
                        // that throws is not counted.
                        handler.mUntimedWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                        handler.mUntimedWakeLockReference++;
                        break;
                    case RELEASE:
                        // The counter is decremented only for a release that actually happens.
                        if (handler.mUntimedWakeLock.isHeld()) {
                            handler.mUntimedWakeLock.release();
                            handler.mUntimedWakeLockReference--;
                        } else {
                            Logger.logw(handler, "mUntimedWakeLock:NOT RELEASED as it is not held");
                        }
                        break;
                    case RESET:
                        if (handler.mUntimedWakeLock.isHeld()) {
                            // The count is copied first because the loop decrements the field. For
                            // example, 3 references lead to 3 releases and the counter ends at 0.
                            int lockCount = handler.mUntimedWakeLockReference;
                            for (int i = 0; i < lockCount && handler.mUntimedWakeLock.isHeld(); i++) {
                                handler.mUntimedWakeLock.release();
                                handler.mUntimedWakeLockReference--;
                            }
                            handler.mUntimedWakeLockReference = 0;
                            Logger.logd(handler, "mUntimedWakeLock:RESET:isHeld(%b),references(%d)", handler.mUntimedWakeLock.isHeld(), lockCount);
                        } else {
                            Logger.logw(handler, "mUntimedWakeLock:NOT RESET as it is not held");
                            handler.mUntimedWakeLockReference = 0;
                        }
                        break;
                }
            }
        } catch (Throwable t) {
            Logger.loge(null, "PowerHandler:setDeviceAwakeStatus():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Return if the screen is on or not
     * @return <code>true</code> if the screen is on, <code>false</code> otherwise
     */
    public boolean isScreenOn() {
        try {
            // isInteractive() is used from API 20 and isScreenOn() below that. Any error reports
            // the screen as off.
            return ApiLevel.supports(20) ? mPowerManager.isInteractive() : mPowerManager.isScreenOn();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Return if the keyboard is locked
     * @return <code>true</code> if the keyboard is locked, <code>false</code> if not
     */
    public boolean isKeyboardLocked() {
        try {
            return mKeyguardManager.inKeyguardRestrictedInputMode();
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isPowerSaveMode() {
        try {
            // Power save mode exists only from API 21; below that, or on error, this reports
            // false.
            return ApiLevel.supports(21) ? mPowerManager.isPowerSaveMode() : false;
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isIgnoringBatteryOptimizations() {
        try {
            // Below API 23 battery optimizations do not exist, so this reports true, and it does
            // the same on error.
            return ApiLevel.supports(23) ? mPowerManager.isIgnoringBatteryOptimizations(Application.getInstance().getPackageName()) : true;
        } catch (Throwable t) {
            Logger.loge(this, "isIgnoringBatteryOptimizations():%s", StackTraceUtil.printStackTrace(t));
            return true;
        }
    }
}
