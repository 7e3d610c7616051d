/*
 * Gives the messaging service a new token, waits until its upload is pending, then gives it a
 * second token. The second token must end up both stored and on the server side.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class PushTokenChangedWhileUploadingTest {
	@Test
	public void tokenThatChangesWhileAnUploadIsPendingReplacesIt() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");
		// Building and creating the service through Robolectric lets the test call onNewToken
		// directly.
		PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

		service.onNewToken("first-token");
		// Until the upload of the first token starts, which clears the stored token.
		while (ApplicationConfig.getInstance().getPushToken() != null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The second token arrives while the first upload is still pending.
		service.onNewToken("second-token");
		AppHost.settle();

		// The stored token ends as the second one, so the pending upload did not leave the first
		// in place.
		assertEquals("second-token", ApplicationConfig.getInstance().getPushToken());
		// contains rather than equals, since the first token may also have reached the server.
		assertTrue(PhoneSide.pushTokensOf("390612345678").contains("second-token"));
	}
}
