/*
 * Receives broadcasts with an empty onReceive, so each delivery ends without any action.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver
{	
	public BootCompletedReceiver ()
	{
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
	}
}
