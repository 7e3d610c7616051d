/*
 * Notifies the push handler when the power save mode change broadcast arrives, ignoring null
 * intents and any other action. The new mode is not read here; only the fact of the change is
 * forwarded.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.pushservice.PushHandler;

public class PowerSaveModeChangedReceiver extends BroadcastReceiver
{	
	public PowerSaveModeChangedReceiver ()
	{
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent != null && CommonUtils.equals (intent.getAction (), PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) == true)
			PushHandler.getInstance ().onPowerSaveModeChanged ();
	}
}
