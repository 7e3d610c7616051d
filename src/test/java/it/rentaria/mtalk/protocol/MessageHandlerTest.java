/*
 * Checks that a call push for a landline that this phone does not ring for is ignored.
 * Reachability is first limited to one landline URI, and then a call push for the other landline
 * arrives. The dashboard must stay in front, with no current call.
 */
package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.pushservice.PushHandler;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
	@Test
	public void callPushForALandlineNotEnabledHereIsIgnored() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");
		// Only the first landline rings on this phone.
		PushHandler.getInstance().changePushReachability(new HashSet<>(Set.of("5234567")), "toggleReachability", null);
		// Lets the reachability change finish before the push arrives.
		AppHost.settle();

		// The push targets 390298765432, a landline outside the reachable set.
		Push.receive(Push.data(Push.call("390611111111", "390298765432")));

		assertEquals(ActivityDashboard.class, AppHost.settle().getClass());
		// No call was started for the ignored push.
		assertNull(CallManager.getInstance().getCurrentCall());
	}
}
