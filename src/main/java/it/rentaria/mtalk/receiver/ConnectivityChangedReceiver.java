/*
 * Forwards network connectivity change broadcasts first to the push handler and then to the
 * connectivity handler, in that order. Null intents and intents carrying any other action are
 * ignored, and nothing from the intent beyond its action is read here.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.ConnectivityHandler;
import it.rentaria.mtalk.pushservice.PushHandler;

public class ConnectivityChangedReceiver extends BroadcastReceiver
{	
	public ConnectivityChangedReceiver ()
	{
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent != null && CommonUtils.equals (intent.getAction (), ConnectivityManager.CONNECTIVITY_ACTION) == true)
		{
			PushHandler.getInstance ().onConnectivityChanged ();
			ConnectivityHandler.getInstance ().processConnectivityEvent ();
		}
	}
}
