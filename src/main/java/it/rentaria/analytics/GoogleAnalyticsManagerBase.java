/*
 * Process-wide analytics manager base. The constructor registers the newest instance as the static
 * singleton and, if the subclass enables it, builds a Google Analytics wrapper tagged with the app
 * version. The abstract getters are called from this constructor, so subclass overrides run before
 * subclass fields are initialised and must not rely on them. Views reported by activities and
 * fragments go through handleViewChanged to the subclass's onViewChanged.
 */
package it.rentaria.analytics;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public abstract class GoogleAnalyticsManagerBase
{
	private static GoogleAnalyticsManagerBase mInstance;

	protected GoogleAnalyticsWrapper mGaInstance = null;

	protected GoogleAnalyticsManagerBase()
	{
		// A later construction replaces the registered instance, and the registration stays even
		// if the analytics setup below fails.
		mInstance = this;

		try
		{
			if (isGoogleAnalyticsEnabled())
			{
				mGaInstance = GoogleAnalyticsWrapper.createInstance(Application.getInstance(), getTrackingId(), isPlayServicesEnabledIfAvailable(), isDebugEnabled(),
						isSecureOn());

				if (mGaInstance != null)
				{
					// app version
					CommonUtils.PackageInformation info = CommonUtils.getCurrentPackageVersionNameAndCode();
					// For example, version name 1.2 and code 34 give 1.2.34.
					String appVersion = String.format("%s.%s", info.getVersionName(), info.getVersionCode());

					mGaInstance.setAppVersion(appVersion);
				}
			}
		}
		catch (Throwable throwable)
		{
			Logger.loge(this, "GoogleAnalyticsManager():%s", StackTraceUtil.printStackTrace(throwable));

			// google analytics is set to be disabled no matter what if any throwable occurred
			mGaInstance = null;
		}
	}

	public static GoogleAnalyticsManagerBase getInstance()
	{
		return mInstance;
	}

	static void handleViewChanged(Object referrer)
	{
		if (mInstance != null)
		{
			mInstance.onViewChanged(referrer);
		}
	}

	protected abstract String getTrackingId();

	protected abstract boolean isGoogleAnalyticsEnabled();

	protected abstract boolean isPlayServicesEnabledIfAvailable();

	protected abstract boolean isDebugEnabled();

	protected abstract boolean isSecureOn();

	public abstract void onViewChanged(Object referrer);
}
