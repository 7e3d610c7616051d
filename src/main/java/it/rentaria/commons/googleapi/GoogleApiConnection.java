package it.rentaria.commons.googleapi;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

/**
 * Follows the connection of the shared client: mApiAvailable is true while it is connected, and
 * onApiAvailableChanged() is called on every change.
 */
public abstract class GoogleApiConnection implements GoogleApiClient.ConnectionCallbacks
{
	protected boolean mApiAvailable = false;

	protected GoogleApiConnection()
	{
		try
		{
			// Calls onConnected() at once when the client is already connected.
			getClient().registerConnectionCallbacks(this);
		}
		catch (Throwable e)
		{
			Logger.loge(this, "GoogleApiConnection():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	protected abstract void onApiAvailableChanged();

	protected GoogleApiClient getClient()
	{
		return GoogleApiManager.getInstance().getClient();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		setApiAvailable(true);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		setApiAvailable(false);
	}

	private void setApiAvailable(boolean available)
	{
		if (mApiAvailable != available)
		{
			mApiAvailable = available;
			onApiAvailableChanged();
		}
	}
}
