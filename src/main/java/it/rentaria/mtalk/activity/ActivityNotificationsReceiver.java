/*
 * A screen-less entry point for notification intents. On first launch and on each new intent, it
 * checks for needed permissions and authorizations. If they are all present, NotificationHandler
 * gets the first chance to handle the intent, and the app is opened otherwise. The activity then
 * finishes itself.
 */
package it.rentaria.mtalk.activity;

import android.content.Intent;
import android.os.Bundle;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.activity.base.ActivityCommonBase;
import it.rentaria.mtalk.protocol.NotificationHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.utils.MtalkUtils;

public class ActivityNotificationsReceiver extends ActivityCommonBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkLaunchingIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent() in checkLaunchingIntent read this new
		// intent rather than the one that first started the activity.
		setIntent(intent);

		checkLaunchingIntent();
	}

	private void checkLaunchingIntent() {
		// A non-null class means a needed permission or authorization is missing, so the intent is
		// dropped.
		Class<?> error = PermissionsManager.getInstance().checkForNeedfulPermissionsAndAuthorizations();
		if (error == null) {
			// no error: read intent and process
			try {
				Intent intent = getIntent();
				// A false return means the handler did not consume the intent, so the app is
				// opened with it instead.
				if (!NotificationHandler.getInstance().onReceive(intent)) {
					MtalkUtils.launchApp(this, intent);
				}
			} catch (Throwable t) {
				// log and go on to finish
				Logger.loge(this, "checkLaunchingIntent():%s", StackTraceUtil.printStackTrace(t));
			}
		} else {
			// error detected: launch the app without the intent
			MtalkUtils.launchApp(this, null);
		}

		// Reached on every path through this method, so the activity never stays on screen.
		finish();
	}
}
