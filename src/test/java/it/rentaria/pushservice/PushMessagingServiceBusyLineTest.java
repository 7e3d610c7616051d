/*
 * Places an outgoing call and then delivers a pushed incoming call while it is up. The push must
 * be acknowledged KO, the ongoing call and its screen must stay, no ringing notification may
 * appear, and the caller must show up as a missed call in both the notifications and the call log.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceBusyLineTest {
	@Test
	public void aPushedCallWhileACallIsUpIsRefusedAndLoggedAsMissed() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The outgoing call is dialled before the push, so the line is busy when it arrives.
		Activity callScreen = Calls.dial(dashboard, "0212345678");

		JSONObject push = Push.call("+390298765432", "390612345678");
		Push.deliver(push);
		// The call screen stays on top after settling, so the push opened nothing over it.
		assertEquals(ActivityCall.class, AppHost.settle().getClass());

		assertEquals("KO", Push.state(push).getString("ack"));
		// The current call is still the dialled one, its local number now held in the
		// international form +39....
		assertEquals("+390212345678", CallManager.getInstance().getCurrentCall().getNumber());
		// \d\d rather than 0\d, since this call may have run longer than the answered-call checks
		// elsewhere allow.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:\\d\\d"));
		assertNull(Calls.notification(dashboard.getString(R.string.notification_incoming_call_title)));
		// The missed-call notification is the only trace the refused caller leaves on screen.
		assertNotNull(Calls.notification(dashboard.getString(R.string.notification_missed_call_title)));
		// Only a non-header entry marked missed and carrying the refused caller's number counts.
		assertTrue(CDRHandler.getInstance().getAll().stream().anyMatch(cdr -> !cdr.isSectionHeader() && cdr.isMissed()
				&& cdr.getRemote().equals("+390298765432")));
	}
}
