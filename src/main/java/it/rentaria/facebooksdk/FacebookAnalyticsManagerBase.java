/*
 * Wraps the Facebook AppEventsLogger for app analytics, with subclasses supplying the user's email
 * and phone number, the advanced-matching switch and storage for a reference string. The
 * constructor activates app events, creates the logger and pushes user data once.
 * onUserProfileChanged resends email and phone only when their combined reference differs from the
 * stored one. Subclasses log through logEvent and logPurchase, with buildParams turning
 * alternating key/value arguments into a Bundle. Most SDK calls log or swallow their errors;
 * setPushToken, getUserId and buildParams let them propagate.
 */
package it.rentaria.facebooksdk;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.math.BigDecimal;
import java.util.Currency;

public abstract class FacebookAnalyticsManagerBase implements  GraphRequest.Callback
{
	/**
	 * Stays null if the constructor's setup throws before it is assigned, and logEvent and
	 * logPurchase then do nothing.
	 */
	private AppEventsLogger mLogger = null;

	private String buildUserDataReference(String email, String phoneNumber)
	{
		return String.format("%s%s", email, phoneNumber);
	}

	protected abstract String	readUserDataReference();
	protected abstract void 	saveUserDataReference(String ref);
	protected abstract String 	getEmail();		
	protected abstract String 	getPhoneNumber();		
	protected abstract boolean useAdvancedMatching();
	
	protected FacebookAnalyticsManagerBase(boolean isDebugMode)
	{
		try
		{
			AppEventsLogger.activateApp(Application.getInstance());
			mLogger = AppEventsLogger.newLogger(Application.getInstance());
			// Because this runs inside the base constructor, the subclass's overrides of the
			// abstract getters run before the subclass's own field initializers.
			onUserProfileChanged();

			// Debug mode turns on SDK debugging and adds these logging categories; otherwise
			// debugging is switched off.
			if (isDebugMode)
			{
				com.facebook.FacebookSdk.setIsDebugEnabled(true);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
				com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
			}
			else
			{
				com.facebook.FacebookSdk.setIsDebugEnabled(false);
			}

			Logger.logd(this, "init():OK");
		}
		catch (Throwable th)
		{
			Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(th));
		}
	}

	public void onUserProfileChanged()
	{
		try
		{
			if (useAdvancedMatching())
			{
				String email = getEmail();
				String phoneNumber = getPhoneNumber();
				String reference = buildUserDataReference(email, phoneNumber);

				// The stored reference from the last successful push decides whether anything is
				// sent, so an unchanged profile causes no SDK call.
				if (CommonUtils.doesNotEqual(reference,  readUserDataReference()))
				{
					Logger.logd(this, "onUserProfileChanged():setUserData");
					// Only the email and phone slots are filled; every other user-data field is
					// passed as null.
					AppEventsLogger.setUserData(email, null, null, phoneNumber, null, null, null, null, null, null);
					// Saved only after setUserData returns, so if that call throws, the next call
					// tries again.
					saveUserDataReference(reference);
				}
			}
		}
		catch (Throwable ignored) {}
	}
	
	protected Bundle buildParams(Object... params) throws Throwable
	{
		// Arguments must come in key/value pairs; ("a", 1, "b") has length 3 and is rejected.
		if (params.length % 2 != 0)
		{
			throw new IllegalArgumentException();
		}
		
		final int length = params.length;
  		
		Bundle b = new Bundle();
		for (int i = 0; i < length; i += 2)
		{
			if (!(params[i] instanceof String))
			{
				throw new IllegalArgumentException (String.format("%s is not a String type", params[i]));
			}
			String key = (String)params[i];
			Object v = params[i + 1];
			
			if (v instanceof String)
			{
				b.putString(key, (String)v);
			}
			else if (v instanceof Integer)
			{
				b.putInt(key, (Integer)v);
			}
			else if (v instanceof Boolean)
			{
			    // Booleans are stored as ints, so ("paid", true) becomes paid=1.
			    b.putInt(key, (Boolean)v ? 1 : 0);
			}
			else if (v instanceof Double)
			{
				b.putDouble(key, (Double)v);
			}
			else
			{
				// A null value also ends here, with a NullPointerException from getClass; Long,
				// Float and other types are rejected.
				throw new IllegalArgumentException(String.format("%s is not a String, boolean or int type", v.getClass().getSimpleName()));
			}
		}
		
		return b;
	}
	
	protected void logEvent(String eventName, Bundle params) throws Throwable
	{
		try
		{
			if (mLogger != null)
			{
				// A null Bundle logs the event with no parameters.
				if (params == null)
				{
					mLogger.logEvent(eventName);
				}
				else
				{
					mLogger.logEvent(eventName, params);
				}
			}
		}
		catch (Throwable th)
		{
			Logger.loge(this, "logEvent():%s", StackTraceUtil.printStackTrace(th));
		}
	}
	
	protected void logPurchase(BigDecimal amount, Currency currency, Object... params) throws Throwable
	{
		try
		{
			if (mLogger != null)
			{
				// Varargs are null only when a caller passes null explicitly; calling with no
				// extra arguments gives an empty array, which buildParams turns into an empty
				// Bundle.
				if (params == null)
				{
					mLogger.logPurchase(amount, currency);
				}
				else
				{
					// An exception from buildParams is caught and logged below, and the purchase
					// is then not logged.
					mLogger.logPurchase(amount, currency, buildParams(params));
				}
			}
		}
		catch (Throwable th)
		{
			Logger.loge(this, "sendEvent():%s", StackTraceUtil.printStackTrace(th));
		}
	}
	
	public void setPushToken(String registrationToken) throws Throwable
	{
		// Unlike onNewPushToken, an empty token is rejected with an exception, and SDK errors are
		// not caught.
		if (CommonUtils.isEmpty(registrationToken))
		{
			throw new IllegalArgumentException();
		}
		
		AppEventsLogger.setPushNotificationsRegistrationId(registrationToken);
	}
	
	public void setUserId(String id)
	{
		try
		{
			AppEventsLogger.setUserID(id);
		}
		catch (Throwable ignored)
		{
		}		
	}

	public void onNewPushToken(String registrationToken)
	{
		try
		{
			AppEventsLogger.setPushNotificationsRegistrationId(registrationToken);
		}
		catch (Throwable ignored)
		{
		}
	}

	public void clearUserId()
	{
		try
		{
			AppEventsLogger.clearUserID();
		}
		catch (Throwable ignored)
		{
		}
	}

	protected String getUserId() throws Throwable
	{
		// Not wrapped in try, so SDK exceptions reach the caller.
		return AppEventsLogger.getUserID();
	}

	@Override
	public void onCompleted(GraphResponse response)
	{
		// Callback for Graph requests that use this object; it only logs, and only when SDK
		// debugging is on.
		if (FacebookSdk.isDebugEnabled())
		{
			Logger.logd(this, "onCompleted():response(%s)", response);
		}
	}
}
