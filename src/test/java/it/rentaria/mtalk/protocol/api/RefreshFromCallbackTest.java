/*
 * Checks that a login listener which starts a second token refresh from inside its own callback is
 * also told when that second refresh completes. The statuses are collected in order, and the test
 * waits until there are two, both GRANT.
 */
package it.rentaria.mtalk.protocol.api;

import static it.rentaria.host.ServerSide.await;
import static it.rentaria.host.ServerSide.login;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshFromCallbackTest {
	/**
	 * Holds the statuses in the order the listener receives them, and is read by await from the
	 * test thread.
	 */
	private final List<LoginStatus> mStatuses = new ArrayList<>();

	@Test
	public void aListenerThatStartsARefreshFromItsCallbackHearsThatRefreshToo() throws Throwable {
		ReplacementServer.start().reset();
		login("mario", "mario-pass");

		LoginHandler.getInstance().refreshAccessTokenSafe(this, "test", new LoginHandlerBase.LoginCompleteListener() {
			@Override
			public void onLoginComplete(LoginStatus loginStatus, Object listenerUserData) {
				mStatuses.add(loginStatus);
				// Only the first callback starts another refresh; without this check each callback
				// would start a new one with no end.
				if (mStatuses.size() == 1) {
					try {
						// The same listener is passed again, so its second call lands in the same
						// list.
						LoginHandler.getInstance().refreshAccessTokenSafe(this, "test", this, null, false);
					}
					catch (Throwable t) {
						// The listener method cannot throw checked exceptions, so any failure is
						// wrapped in an AssertionError.
						throw new AssertionError(t);
					}
				}
			}
		}, null, false);
		// Waits for both callbacks, the one from the first refresh and the one from the refresh it
		// started.
		await(() -> mStatuses.size() == 2);

		assertEquals(Arrays.asList(LoginStatus.GRANT, LoginStatus.GRANT), mStatuses);
	}
}
