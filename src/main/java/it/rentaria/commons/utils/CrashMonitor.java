/*
 * Wraps Firebase Crashlytics behind static methods that set keys, the user id, custom log lines
 * and recorded exceptions. A static initializer runs once on first use of the class and needs
 * Application.getInstance() to be ready. If any step fails, mNotInitialized stays true and every
 * other method becomes a no-op. Each Crashlytics call sits in a catch-all, so reporting never
 * throws into the caller.
 */
package it.rentaria.commons.utils;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.rentaria.commons.Application;

public abstract class CrashMonitor
{
	private static boolean mNotInitialized;
	       
	static
	{
		// Set before the attempt so that a throw at any later step leaves reporting disabled.
		mNotInitialized = true;

		try
		{
			FirebaseApp.initializeApp(Application.getInstance().getApplicationContext());
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			mNotInitialized = false;
			Logger.logd(null, "CrashMonitor():init:OK");
		}
		catch (Throwable e) // NO check for google service specifics
		{
			Logger.loge(null, "CrashMonitor():init:%s", StackTraceUtil.printStackTrace(e));
		}
	}
	
	public static void setStringProperty(String key, String value) // use crashlytics key-value property
	{
		if (mNotInitialized)
			return;
		
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey(key, value);
		}
		catch (Throwable e)
		{
		}
	}

	public static void setProvisioningMobile(String msisdn)
	{
	}

	public static void setProvisioningEmail(String email)
	{
	}
	
	private final static String KEY_DEVICE_ID = "device_id";
	private final static String KEY_EMAIL = "email";
	private final static String KEY_MSISDN = "msisdn";

	/**
	 * Package-private; DeviceIdBase calls it from its background thread once the id is resolved.
	 */
	static void setDeviceId(String deviceId) // use crashlytics key-value property
	{
		if (mNotInitialized)
			return;
		
		setStringProperty(KEY_DEVICE_ID, deviceId);
	}
	
	
	public static void setUserId(String userNumber) // use crashlytics User ID
	{
		if (mNotInitialized)
			return;
		
		try
		{
			FirebaseCrashlytics.getInstance().setUserId(userNumber);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Posts the exception to the main thread handler, so it is thrown there rather than in the
	 * caller's stack and ends as an uncaught crash; skipped when initialization failed.
	 */
	public static void crash()
	{
		if (mNotInitialized)
			return;

		Application.getInstance().getMainThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				throw new RuntimeException("Test Crash");
			}
		});
	}
	
	static void logThrowable(Throwable throwable)
	{
		if (mNotInitialized)
			return;

		try
		{
			FirebaseCrashlytics.getInstance().recordException(throwable);
		}
		catch (Throwable ignore)
		{
		}			
	}
	
	public static void log(int priority, String tag, String message) // Crashlytics Custom log
	{
		if (mNotInitialized)
			return;

		try
		{
			// For example, priority Log.WARN, tag "Net" and message "down" produce "W/Net: down".
			FirebaseCrashlytics.getInstance().log(String.format("%s/%s: %s", levelTag(priority), tag, message));
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Any priority outside the six Android levels maps to "-".
	 */
	private static String levelTag(int priority)
	{
		switch (priority)
		{
            case Log.VERBOSE:
            	return "V";
            	
            case Log.DEBUG:
            	return "D";
            	
            case Log.INFO:
            	return "I";
            	
            case Log.WARN:
            	return "W";
            	
            case Log.ERROR:
            	return "E";
            	
            case Log.ASSERT:
            	return "A";
            	
            default:
            	return "-";
        }
	}
}
