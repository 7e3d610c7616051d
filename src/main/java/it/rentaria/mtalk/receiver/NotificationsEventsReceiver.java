/*
 * Passes each received intent, unfiltered, to the notification handler, discarding any throwable
 * so that the receiver returns normally.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.rentaria.mtalk.protocol.NotificationHandler;

public class NotificationsEventsReceiver extends BroadcastReceiver
{
	public NotificationsEventsReceiver ()
	{
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		try
		{
			NotificationHandler.getInstance ().onReceive (intent);
		}
		catch (Throwable excp)
		{
		}
	}
}
