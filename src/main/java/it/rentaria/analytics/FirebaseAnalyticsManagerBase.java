/*
 * Wraps a Firebase Analytics client that is created once in the constructor, so subclasses can log
 * events and set user data without handling failures themselves. If construction fails, the client
 * stays null and every method then does nothing. Each call to the client is wrapped so that a
 * throwable is logged instead of reaching the caller.
 */
package it.rentaria.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public abstract class FirebaseAnalyticsManagerBase
{
	private FirebaseAnalytics mFirebaseAnalytics;

	protected FirebaseAnalyticsManagerBase()
	{
		try
		{
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.getInstance());
			Logger.logd(this, "init():OK");
		}
		catch (Throwable throwable)
		{
			Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(throwable));
		}
	}

	protected void logEvent(String name, Bundle params)
	{
		try
		{
			if (mFirebaseAnalytics != null)
				mFirebaseAnalytics.logEvent(name, params);
		}
		catch (Throwable throwable)
		{
			Logger.loge(this, "logEvent():%s", StackTraceUtil.printStackTrace(throwable));
		}
	}

	public void setUserId(String userId)
	{
		try
		{
			if (mFirebaseAnalytics != null)
			{
				mFirebaseAnalytics.setUserId(userId);
			}
		}
		catch (Throwable throwable)
		{
			Logger.loge(this, "setUserId():%s", StackTraceUtil.printStackTrace(throwable));
		}
	}

	protected void setUserProperty(String key, String value)
	{
		try
		{
			// A null key is skipped instead of being passed to the client, but a null value is
			// still forwarded.
			if (mFirebaseAnalytics != null && key != null)
				mFirebaseAnalytics.setUserProperty(key, value);
		}
		catch (Throwable throwable)
		{
			Logger.loge(this, "setUserProperty():%s", StackTraceUtil.printStackTrace(throwable));
		}
	}
}
