/*
 * Checks that a locale-change broadcast makes the app create its notification channels again,
 * using the missed-calls channel as the probe.
 */
package it.rentaria.mtalk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class LocaleEventsReceiverTest {
	@Test
	public void languageChangeMakesTheNotificationChannelsAgain() throws Exception {
		// The app has to be launched for its receiver to be registered and its channels to exist
		// before the deletion below.
		AppHost.launch();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Deleting the channel first means the last assertion can only pass if the broadcast
		// recreates it.
		notifications.deleteNotificationChannel("CALL_STATUS_MISSED_CALLS");
		assertNull(notifications.getNotificationChannel("CALL_STATUS_MISSED_CALLS"));

		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		AppHost.settle();

		// The name is compared with the string resource as currently resolved, which is what a
		// recreated channel would carry.
		assertEquals(app.getString(R.string.notification_channel_call_status_missed), notifications.getNotificationChannel("CALL_STATUS_MISSED_CALLS").getName());
	}
}
