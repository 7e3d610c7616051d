/*
 * Checks that an ActivityNotificationsReceiver instance acts on a second intent delivered through
 * newIntent. It is first started from the incoming-call notification's content intent. It then
 * gets the notification's second action, after which the call screen's status shows a running
 * timer instead of the ringing text.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationsReceiverTest {
	@Test
	public void aReusedInstanceActsOnTheNewNotificationIntent() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// Set before the push arrives, so the incoming call is handled with dragging disabled and
		// is answered through the notification's action.
		ApplicationConfig.getInstance().setIncomingCallDisableDragging(true);
		Push.deliver(Push.call("+390298765432", "390612345678"));
		AppHost.settle();
		Notification ringing = Calls.notification(dashboard.getString(R.string.notification_incoming_call_title));

		ActivityController<ActivityNotificationsReceiver> receiver = Robolectric.buildActivity(ActivityNotificationsReceiver.class,
				shadowOf(ringing.contentIntent).getSavedIntent()).setup();
		Activity callScreen = AppHost.settle();
		assertEquals(dashboard.getString(R.string.call_local_ringing), Calls.status(callScreen));
		receiver.newIntent(shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
		AppHost.settle();

		// The status must read 00:0 followed by one digit, a call timer under ten seconds, and the
		// status text doubles as the failure message.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:0\\d"));
	}
}
