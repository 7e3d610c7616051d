/*
 * Sends a ping push asking for a notification. The test then checks that the server side received
 * exactly one ping carrying the app's diagnostics and that a notification with the ping-response
 * title was posted.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.PhoneSide;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
	@Test
	public void pingPushPostsTheDiagnosticsToItsUrlAndShowsTheNotification() throws Exception {
		// The argument is the path the ping posts to, with the query asking for a notification.
		Push.ping("/talk/ping?showNotification=true");
		AppHost.settle();

		// Asks the server side for the pings it received; exactly one must arrive.
		JSONArray pings = PhoneSide.ask("pings", "").getJSONArray("pings");
		assertEquals(1, pings.length());
		// The posted body must include the CONFIG_INFO section.
		assertTrue(pings.getString(0).contains("CONFIG_INFO"));
		String title = RuntimeEnvironment.getApplication().getString(R.string.notification_ping_response_title);
		// Every posted notification is scanned, and any one with the title counts.
		boolean shown = false;
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
			shown |= title.equals(n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shown);
	}
}
