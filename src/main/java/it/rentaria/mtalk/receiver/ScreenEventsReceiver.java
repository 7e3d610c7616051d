/*
 * Tracks whether the screen is on and whether the user has unlocked the device, and forwards
 * screen-on and screen-off broadcasts to registered listeners. A single lazily created instance
 * reads the current screen state from PowerHandler and registers itself with the application
 * context for three actions. onReceive updates the shared flags and timestamp around the call to
 * notifyListeners, so listeners get the new state together with the previous screen flag.
 * registerListener and unregisterListener call CommonUtils.enforceMainThread before touching the
 * listener list.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.PowerHandler;

import java.util.ArrayList;
import java.util.List;

public class ScreenEventsReceiver extends BroadcastReceiver
{
    private static final boolean DEBUG = true;
    private boolean mScreenOn;
    private boolean mUserPresent;
    /**
     * Elapsed-realtime milliseconds of the latest screen-on, or -1 when the screen was off at
     * construction and has not turned on since; screen-off does not reset it.
     */
    private long mScreenOnTimestamp;
    /**
     * Listeners in registration order; registerListener refuses duplicates.
     */
    private final List<ScreenEventsListener> mObservers;

    public ScreenEventsReceiver()
    {
        // Defaults are set before the try, so the fields have defined values even if PowerHandler
        // or registerReceiver throws below.
        mScreenOn = false;
        mUserPresent = false;
        mScreenOnTimestamp = -1L;
        mObservers = new ArrayList<ScreenEventsListener>();
        try
        {
            mScreenOn = PowerHandler.getInstance().isScreenOn();
            // Starts false whatever the lock state is, because only an ACTION_USER_PRESENT
            // broadcast sets it.
            mUserPresent = false;
            if (mScreenOn)
            {
                mScreenOnTimestamp = SystemClock.elapsedRealtime();
            }
            else
            {
                mScreenOnTimestamp = -1L;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            Application.getInstance().registerReceiver(this, intentFilter);
            if (DEBUG)
            {
                Logger.logd(this, "start():mScreenOn(%b),mUserPresent(%b)", mScreenOn, mUserPresent);
            }
        }
        catch (Throwable e)
        {
            Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * The first call initializes the holder class, which builds the instance and registers the
     * receiver.
     */
    public static ScreenEventsReceiver getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                if (DEBUG)
                {
                    Logger.logd(this, "onReceive():ACTION_SCREEN_ON:mScreenOn(%b),mUserPresent(%b)", mScreenOn, mUserPresent);
                }
                // The timestamp is set before notifying, so listeners get the new screen-on time;
                // mScreenOn changes only afterwards, so an off-to-on event reaches listeners as
                // screenOn true, wasScreenOn false.
                mScreenOnTimestamp = SystemClock.elapsedRealtime();
                notifyListeners(true);
                mScreenOn = true;
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                if (DEBUG)
                {
                    Logger.logd(this, "onReceive():ACTION_USER_PRESENT:mScreenOn(%b),mUserPresent(%b)", mScreenOn, mUserPresent);
                }
                // Only records the unlock; listeners are not notified of it.
                mUserPresent = true;
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                if (DEBUG)
                {
                    Logger.logd(this, "onReceive():ACTION_SCREEN_OFF:mScreenOn(%b),mUserPresent(%b)", mScreenOn, mUserPresent);
                }
                // Listeners are notified before the flags are cleared, so they get wasScreenOn and
                // userPresent as they were before screen-off, plus the last screen-on timestamp.
                notifyListeners(false);
                mUserPresent = false;
                mScreenOn = false;
            }
        }
        catch (Throwable e)
        {
            // Any exception while handling the broadcast ends handling without logging.
            return;
        }
    }

    private void notifyListeners(boolean screenOn)
    {
        try
        {
            int observerCount = mObservers.size();
            if (DEBUG)
            {
                Logger.logd(this, "notifyListener():registeredObserver(%d)", observerCount);
            }
            if (observerCount > 0)
            {
                // Iterates over a copy, so a listener that registers or unregisters during its
                // callback causes no ConcurrentModificationException.
                for (ScreenEventsListener screenEventsListener : new ArrayList<ScreenEventsListener>(mObservers))
                {
                    // Each listener has its own catch, so an exception from one listener does not
                    // skip the listeners after it.
                    try
                    {
                        screenEventsListener.onScreenStatusChanged(screenOn, mScreenOn, mUserPresent, mScreenOnTimestamp);
                    }
                    catch (Throwable e)
                    {
                        Logger.loge(this, "notifyListener():%s", StackTraceUtil.printStackTrace(e));
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Logger.loge(this, "notifyListener():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    public void registerListener(ScreenEventsListener screenEventsListener)
    throws Throwable
    {
        // Called outside the try, so its failure reaches the caller through throws Throwable
        // instead of being logged.
        CommonUtils.enforceMainThread(getClass(), "registerListenerAndGetScreenStatus");
        try
        {
            // A listener already in the list is not added again; the case is only logged as an
            // error.
            if (screenEventsListener == null || mObservers.contains(screenEventsListener))
            {
                Logger.loge(this, "registerListener():%s has been not registered", screenEventsListener.getClass().getName());
            }
            else
            {
                mObservers.add(screenEventsListener);
                if (DEBUG)
                {
                    Logger.logd(this, "registerListener():%s registered, mObservers(%d)", screenEventsListener.getClass().getName(), mObservers.size());
                }
            }
        }
        catch (Throwable e)
        {
            Logger.loge(this, "registerListener():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    public void unregisterListener(ScreenEventsListener screenEventsListener)
    throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "unregisterListener");
        try
        {
            // remove returns false for a listener that is not registered, so that call changes
            // nothing.
            if (mObservers.remove(screenEventsListener))
            {
                if (DEBUG)
                {
                    Logger.logd(this, "unregisterListener():%s unregistered, mObservers(%d)", screenEventsListener.getClass().getName(), mObservers.size());
                }
            }
        }
        catch (Throwable e)
        {
            Logger.loge(this, "unregisterListener():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * JVM class initialization runs the constructor once, on first access of INSTANCE, without
     * explicit locking.
     */
    private static class SingletonHolder
    {
        public static final ScreenEventsReceiver INSTANCE = new ScreenEventsReceiver();

    }

    public interface ScreenEventsListener
    {
        /**
         * screenOn is the new state, wasScreenOn the state before this event, userPresent the
         * unlock flag and screenOnTimestamp the elapsedRealtime of the last screen-on, or -1.
         */
        public void onScreenStatusChanged(boolean screenOn, boolean wasScreenOn, boolean userPresent, long screenOnTimestamp);
    }
}
