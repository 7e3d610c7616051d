/*
 * Delivers a pushed call through a proxy that cannot be reached, so the call is acknowledged OK
 * but stays in its retrieving state. Only an upcoming-call notification is shown while it waits. A
 * further settle lets time pass until the call is dropped and is recorded as missed in both the
 * notifications and the call log.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceLostSessionTest {
	@Test
	public void aPushedCallWhoseSessionNeverArrivesEndsAsMissedAfterFiveSeconds() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		// The proxy in this push is unreachable, so the call session never arrives.
		JSONObject push = Push.callThroughUnreachableProxy("+390298765432", "390612345678");
		Push.deliver(push);
		AppHost.settle();
		assertEquals("OK", Push.state(push).getString("ack"));
		// Retrieving means the call exists but is still waiting for its session.
		assertTrue(CallManager.getInstance().getCurrentCall().isRetrieving());
		assertNotNull(Calls.notification(dashboard.getString(R.string.notification_upcoming_call_title)));
		// No ringing notification is shown until a session arrives.
		assertNull(Calls.notification(dashboard.getString(R.string.notification_incoming_call_title)));

		// Each settle advances the main looper clock by at least 3 s (30 quiet rounds of 100 ms),
		// so timed work posted during the first settle gets its turn here.
		assertEquals(dashboard, AppHost.settle());
		assertFalse(CallManager.getInstance().hasCall());
		// The upcoming-call notification is removed once the call is dropped.
		assertNull(Calls.notification(dashboard.getString(R.string.notification_upcoming_call_title)));
		assertNotNull(Calls.notification(dashboard.getString(R.string.notification_missed_call_title)));
		// Any non-header missed entry passes, since no other call was made in this test.
		assertTrue(CDRHandler.getInstance().getAll().stream().anyMatch(cdr -> !cdr.isSectionHeader() && cdr.isMissed()));
	}
}
