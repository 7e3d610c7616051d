/*
 * Application subclass that creates the app's singleton handlers at startup and passes lifecycle
 * events on to them. init sets the log tag, creates the device id, sets crash-report contact data
 * and then calls each handler's getInstance in a fixed order. onNeedfulPermissionsGot, onShutdown,
 * onLowMemory and onAppForegroundStatusChanged forward to subsets of those singletons. Developer
 * and test mode are read from APIEnvironment.
 */
package it.rentaria.mtalk;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.analytics.FacebookAnalyticsManager;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.protocol.BalanceHandler;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.ConnectivityHandler;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.MessageHandler;
import it.rentaria.mtalk.protocol.NotificationHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PersistentDataHandler;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;
import it.rentaria.mtalk.protocol.UserConfigHandler;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.mtalk.receiver.BluetoothHeadsetMonitor;
import it.rentaria.mtalk.receiver.WiredHeadsetMonitor;
import it.rentaria.mtalk.utils.DeviceId;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

public class MtalkApplication extends Application
{
	public MtalkApplication()
	{
	}
	
	public static MtalkApplication getInstance()
	{
		// Throws ClassCastException if the running Application is not this subclass.
		return (MtalkApplication)Application.getInstance();
	}

	@Override
	public void onShutdown()
	{
		// The superclass runs first; after that a single try covers all handlers, so one that
		// throws stops the handlers listed after it.
		super.onShutdown();
		try
		{
			Logger.logd(this, "onShutdown()");
			ContactsManager.getInstance().onShutdown();
			NativeContactsIntegrationHandler.getInstance().onShutdown();
			ProfileHandler.getInstance().onShutdown();
			PushHandler.getInstance().onShutdown();
			NotificationHandler.getInstance().onShutdown();
			CallManager.getInstance().onShutdown();
			BluetoothHeadsetMonitor.getInstance().onShutdown();
			ConnectivityHandler.getInstance().onShutdown();
			PowerHandler.getInstance().onShutdown();
		}
		catch (Throwable ignored)
		{
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		try
		{
			Logger.logw(this, "onLowMemory()");
    		// Low memory only clears the thumbnail handler; other handlers keep their state.
    		ThumbnailsHandler.getInstance().reset();
		}
		catch (Throwable th)
		{
			Logger.loge(this, "onLowMemory:%s", StackTraceUtil.printStackTrace(th));
		}
	}
	@Override
	public void onDeviceIdAvailable()
	{
		Logger.logd(this, "onDeviceIdAvailable(%s)", DeviceId.getInstance().get());			
		// The returned value is unused; the call creates the PersistentDataHandler singleton once
		// a device id exists.
		PersistentDataHandler.getInstance();
	}

	@Override
	protected void onAppForegroundStatusChanged()
	{
		// Only ContactsManager is told when the foreground status changes.
		ContactsManager.getInstance().onAppForegroundStatusChanged();
	}

	@Override
	public boolean isDeveloperMode()
	{
		return APIEnvironment.getInstance().isDeveloperMode();
	}
	
	@Override
	public boolean isTestEnvironment()
	{
		return APIEnvironment.getInstance().isTest();
	}


	@Override
	protected void init()
	{
		// The log tag comes from the app_name string resource and is set before anything else
		// logs.
		Logger.setTag(getString(R.string.app_name), false);
		// DeviceId is created before the crash monitor and the handlers.
		DeviceId.getInstance();
		initCrashMonitor();			
		// Return values are discarded; each call creates its singleton now, in this order, instead
		// of on first use.
		PermissionsManager.getInstance();
		PowerHandler.getInstance();
		ConnectivityHandler.getInstance();
		ProfileHandler.getInstance();
		FavouritesHandler.getInstance();
		UserConfigHandler.getInstance();
		UserConsentsHandler.getInstance();
		MessageHandler.getInstance();
		PushHandler.getInstance();
		NotificationHandler.getInstance();
		CallManager.getInstance();
		ContactsManager.getInstance();
		PhoneNumbersUtils.preload();
		WiredHeadsetMonitor.getInstance();
		CDRHandler.getInstance();		
		FirebaseAnalyticsManager.getInstance();
		FacebookAnalyticsManager.getInstance();
		BalanceHandler.getInstance();	
		BluetoothHeadsetMonitor.getInstance();	
        // setWebContentsDebuggingEnabled needs API 19 (KITKAT); the bitwise test is non-zero only
        // when the manifest marks the app debuggable.
        if (ApiLevel.supports(Build.VERSION_CODES.KITKAT) && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }		
	}

	private void initCrashMonitor()
	{
		ApplicationConfig config = ApplicationConfig.getInstance();

		// Contact data goes to crash reports only after the personal-data disclaimer has been
		// accepted; otherwise the crash monitor is left as it is.
		if (ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted())
		{
			CrashMonitor.setProvisioningMobile(config.getProvisioningMobile());
			CrashMonitor.setProvisioningEmail(config.getProvisioningEmail());
		}
	}

	/**
	 * Forwards newly granted permissions to each listed handler in order; because there is a
	 * single try, a handler that throws stops the handlers after it.
	 */
	public void onNeedfulPermissionsGot()
	{
		try
		{
			Logger.logd(this, "onNeedfulPermissionsGot()");
			ContactsManager.getInstance().onNeedfulPermissionsGot();
			CDRHandler.getInstance().onNeedfulPermissionsGot();
			FavouritesHandler.getInstance().onNeedfulPermissionsGot();
			NativeContactsIntegrationHandler.getInstance().onNeedfulPermissionsGot();
			CallManager.getInstance().onNeedfulPermissionsGot();
			ProfileHandler.getInstance().onNeedfulPermissionsGot();
			BluetoothHeadsetMonitor.getInstance().onNeedfulPermissionsGot();
		}
		catch (Throwable ignored)
		{
		}
	}
}
