/*
 * Relays every broadcast it receives to the notification handler's locale-change hook, discarding
 * any throwable so that delivery ends normally.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.rentaria.mtalk.protocol.NotificationHandler;

public class LocaleEventsReceiver extends BroadcastReceiver
{
	public LocaleEventsReceiver ()
	{
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		try
		{
			NotificationHandler.getInstance ().onLocaleChanged ();
		}
		catch (Throwable excp)
		{
		}
	}
}
