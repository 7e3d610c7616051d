/*
 * Checks that the service runs in the foreground with an ongoing sync notification while a ping is
 * handled, and leaves the foreground afterwards. The ping is queued first, then the services are
 * started. The shadow is read once before settling and once after.
 */
package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import it.rentaria.host.AppHost;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class MtalkServiceTest {
	@Test
	public void serviceIsInTheForegroundWithItsOngoingNotificationWhileAPingRuns() throws Exception {
		Push.ping("/talk/ping");
		// The ping is queued before the services start, so they have work to do when they come up.
		AppHost.startServices();

		ShadowService service = shadowOf(MtalkService.getInstance());
		Notification ongoing = service.getLastForegroundNotification();
		assertEquals(MtalkService.getInstance().getString(R.string.notification_sync_in_progress_title), ongoing.extras.getString(Notification.EXTRA_TITLE));
		// FLAG_ONGOING_EVENT is a bit in the flags field, so it is tested with a mask.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		AppHost.settle();
		assertTrue(service.isForegroundStopped());
		// Once the work is done the foreground state is stopped and no notification remains.
		assertNull(service.getLastForegroundNotification());
	}
}
