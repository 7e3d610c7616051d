/*
 * Broadcast receiver whose onReceive is empty, so every broadcast it receives is ignored.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TelephonyStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
