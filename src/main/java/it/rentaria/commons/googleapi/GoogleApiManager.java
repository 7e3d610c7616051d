/*
 * Builds one GoogleApiClient for the process on the first getInstance() call and starts connecting
 * it at once. getClient() then returns that client, or null when building failed.
 */
package it.rentaria.commons.googleapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

/**
 * Process-wide Google API client with the Wearable API, connected when first asked for.
 */
public class GoogleApiManager
{
	private GoogleApiClient mClient = null;

	public static GoogleApiManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private GoogleApiManager()
	{
		try
		{
			mClient = new GoogleApiClient.Builder(Application.getInstance()).addApi(Wearable.API).build();
			mClient.connect();
		}
		catch (Throwable e)
		{
			// Without a client, getClient() gives null.
			mClient = null;
			Logger.loge(this, "GoogleApiManager():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	public GoogleApiClient getClient()
	{
		return mClient;
	}

	private static class SingletonHolder
	{
		/**
		 * Created when SingletonHolder is first loaded, which the class loader does once and
		 * thread-safely, on the first getInstance().
		 */
		public static final GoogleApiManager INSTANCE = new GoogleApiManager();
	}
}
