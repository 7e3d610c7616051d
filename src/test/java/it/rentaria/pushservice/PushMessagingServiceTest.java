package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
	@Test
	public void pingPushPostsTheDiagnosticsToItsUrlAndShowsTheNotification() throws Exception {
		String server = "http://127.0.0.1:" + ReplacementServer.start().getPort();
		Map<String, String> data = new HashMap<>();
		data.put("event_id", "9");
		data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		data.put("action0", "mtalk://pingdevice?url=" + Uri.encode(server + "/talk/ping?showNotification=true"));
		Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		AppHost.settle();

		JSONArray pings = PhoneSide.ask("pings", "").getJSONArray("pings");
		assertEquals(1, pings.length());
		assertTrue(pings.getString(0).contains("CONFIG_INFO"));
		String title = RuntimeEnvironment.getApplication().getString(R.string.notification_ping_response_title);
		boolean shown = false;
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
			shown |= title.equals(n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shown);
	}
}
