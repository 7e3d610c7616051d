/*
 * Registers the object as a Wearable message listener while the Google API connection reports
 * itself available, and removes it when it does not. Subclasses override onMessageReceived to
 * handle incoming messages. isWearableConnected queries the connected nodes synchronously.
 */
package it.rentaria.commons.wearable;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import it.rentaria.commons.googleapi.GoogleApiConnection;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public abstract class WearableApiConnection extends GoogleApiConnection
implements MessageApi.MessageListener
{
	/* GoogleApiConnection IMPLEMENTATION */
	@Override
	protected void onApiAvailableChanged()
	{
		try
		{
			Logger.logd(this, "onApiAvailableChanged(%b)", mApiAvailable);
			// mApiAvailable is the inherited availability flag. Registration follows it on every
			// change, so listening stops whenever the API goes away.
			if (mApiAvailable)	Wearable.MessageApi.addListener   (getClient(), this);
			else				Wearable.MessageApi.removeListener(getClient(), this);
		}
		catch (Throwable e)
		{
			Logger.loge(this, "onApiAvailableChanged():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	/* MessageApi.MessageListener IMPLEMENTATION */
	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		/* to be overridden by subclasses */
	}

	/* PUBLIC INTERFACE */
	public boolean isWearableConnected()
	{
		try
		{
			if (mApiAvailable)
			{
				PendingResult<NodeApi.GetConnectedNodesResult> pending =
				Wearable.NodeApi.getConnectedNodes(getClient());
				// await blocks the calling thread until the node query finishes. Any exception
				// here, or an unavailable API, results in false.
				NodeApi.GetConnectedNodesResult result = pending.await();
				// This returns true for any connected node, nearby or not, unlike MessageSender,
				// which sends only to nearby nodes.
				return (!result.getNodes().isEmpty());
			}
		}
		catch (Throwable e) {/* do nothing */}
		return false;
	}
}
