/*
 * After sign-in, the server side holds the current token for one number. Giving the service a new
 * token must replace it for both numbers listed.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;

@RunWith(RobolectricTestRunner.class)
public class PushTokenRefreshTest {
	@Test
	public void newTokenReplacesTheOldOneOnTheServerForTheEnabledLandlines() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The sign-in token must be the only one the server lists for the number before the
		// refresh.
		String oldToken = PushMessagingHandler.getInstance().getToken();
		assertEquals(Set.of(oldToken), PhoneSide.pushTokensOf("390612345678"));

		// The service is built and created only to call onNewToken on it directly.
		Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("new-token");
		AppHost.settle();

		// Set equality shows the old token was removed, not just joined by the new one.
		assertEquals(Set.of("new-token"), PhoneSide.pushTokensOf("390612345678"));
		// The second number, which had no token checked before, also gets only the new one.
		assertEquals(Set.of("new-token"), PhoneSide.pushTokensOf("390298765432"));
	}
}
