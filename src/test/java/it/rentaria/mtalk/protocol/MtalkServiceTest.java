package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.pushservice.PushMessagingService;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MtalkServiceTest {
	@Test
	public void serviceIsInTheForegroundWithItsOngoingNotificationWhileAPingRuns() throws Exception {
		Map<String, String> data = new HashMap<>();
		data.put("event_id", "9");
		data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		data.put("action0", "mtalk://pingdevice?url=" + Uri.encode("http://127.0.0.1:" + ReplacementServer.start().getPort() + "/talk/ping"));
		Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		AppHost.startServices();

		ShadowService service = shadowOf(MtalkService.getInstance());
		Notification ongoing = service.getLastForegroundNotification();
		assertEquals(MtalkService.getInstance().getString(R.string.notification_sync_in_progress_title), ongoing.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		AppHost.settle();
		assertTrue(service.isForegroundStopped());
		assertNull(service.getLastForegroundNotification());
	}
}
