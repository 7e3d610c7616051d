/*
 * Process-wide application base that exposes itself through the static getInstance and keeps a
 * main-thread Handler for posting work. It tracks whether the app is in the foreground from
 * process lifecycle events and reports each change to the subclass. onCreate fills in the
 * instance, the handler and the thread id before calling the subclass's init, so init and anything
 * it starts can already use them. Subclasses also supply the environment flags and react to a
 * device id becoming available.
 */
package it.rentaria.commons;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public abstract class Application extends android.app.Application
                                  implements LifecycleObserver
    {
    private   static Application  mInstance;

    private   long      mMainThreadId;
    private   Handler   mMainThreadHandler = null;
    private   boolean   mInForeground = false;

//----------------------------------------------------------

    @Override
    public void onCreate()
        {
        super.onCreate();

        // Set before init so that getInstance is non-null for code that init runs. Before
        // onCreate, getInstance returns null.
        mInstance = this;

        //
        // Let's grab the main thread Handler for later use
        //
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Recorded during onCreate, which the platform calls on the main thread, so this is the
        // main thread's id.
        mMainThreadId      = CommonUtils.getCurrentThreadId();

        try
            {
            // If init throws, the observer below is never registered. mInForeground then stays
            // false and onAppForegroundStatusChanged is never called.
            init();

            //
            // Register this application to receive process lifecycle events
            //
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            Logger.logd(this, "onCreate()");
            }
        catch (Throwable when)
            { Logger.loge(this, "onCreate():%s", StackTraceUtil.printStackTrace(when)); }
        }

//----------------------------------------------------------

    protected abstract void init();

//----------------------------------------------------------

    public abstract boolean isTestEnvironment();

//----------------------------------------------------------

    public abstract boolean isDeveloperMode();

//----------------------------------------------------------

    @Override
    protected void attachBaseContext(Context pBase)
        {
        super.attachBaseContext(pBase);
        // MultiDex is installed here, after the base context is attached and before onCreate, so
        // that classes in secondary dex files can be loaded.
        MultiDex.install(this);
        }

//----------------------------------------------------------

    @Override
    public void onTerminate()
        {
        Logger.logd(this, "onTerminate()");
        super.onTerminate();
        onShutdown();
        }

//----------------------------------------------------------

    public void onShutdown()
        {
        // After this, post, postDelayed and removeCallbacks can no longer be used, because they
        // dereference the handler without a check.
        mMainThreadHandler = null;
        }

//----------------------------------------------------------

    public static Application getInstance()
        {
        return mInstance;
        }

//------------------------------BEGIN Message Queue methods----------------

    @Override
    public Handler getMainThreadHandler()
        {
        return mMainThreadHandler;
        }

//----------------------------------------------------------

    public long getMainThreadId()
        {
        return mMainThreadId;
        }

//----------------------------------------------------------

    public void post(Runnable pRunnable)
        {
        // The runnable runs on the main thread. This is valid only between onCreate and
        // onShutdown, while the handler is set.
        getMainThreadHandler().post(pRunnable);
        }

//----------------------------------------------------------

    public void postDelayed(Runnable pRunnable, long pDelayMillis)
        {
        getMainThreadHandler().postDelayed(pRunnable, pDelayMillis);
        }

//----------------------------------------------------------

    public void removeCallbacks(Runnable pRunnable)
        {
        getMainThreadHandler().removeCallbacks(pRunnable);
        }

//------------------------------END Message Queue methods------------------

//----------------------------------------------------------

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded()
        {
        // The process lifecycle sends ON_STOP after the app's last activity stops, so this marks
        // the whole app as backgrounded, not one screen. The flag is set before the callback so
        // the subclass reads the new state.
        mInForeground = false;
        onAppForegroundStatusChanged();
        }

//----------------------------------------------------------

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded()
        {
        mInForeground = true;
        onAppForegroundStatusChanged();
        }

//----------------------------------------------------------

    public boolean isInForeground()
        {
        return mInForeground;
        }

//----------------------------------------------------------

    protected abstract void onAppForegroundStatusChanged();

//----------------------------------------------------------

    public void closeAppAndScheduleRestart()
        {
        Intent vIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // NEW_TASK is needed to start an activity from the application context. The start is
        // requested first, then System.exit ends this process, so the launcher activity comes up
        // in a new process.
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(vIntent);
        System.exit(0);
        }

//----------------------------------------------------------

    public abstract void onDeviceIdAvailable();

//----------------------------------------------------------

    }
