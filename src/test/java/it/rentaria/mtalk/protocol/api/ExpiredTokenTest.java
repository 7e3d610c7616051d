/*
 * Checks that a request made with an expired access token gets a new token and is then repeated.
 * The user logs in, the server is told to expire the token, and a balance request is started. The
 * test waits for its callback, then expects an OK result and a different stored token.
 */
package it.rentaria.mtalk.protocol.api;

import static it.rentaria.host.ServerSide.await;
import static it.rentaria.host.ServerSide.login;
import static it.rentaria.host.ServerSide.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.oauth.Balance;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ExpiredTokenTest {
	/**
	 * Filled by the Balance callback, which await keeps polling until it is non-null.
	 */
	private JSONObject mResult;

	@Test
	public void anExpiredAccessTokenIsRefreshedAndTheRequestRepeated() throws Throwable {
		// reset clears server state left by earlier tests.
		ReplacementServer.start().reset();
		login("mario", "mario-pass");
		String expired = ApplicationConfig.getInstance().getLastAccessToken();
		// A test-only endpoint marks this user's token as expired on the server side.
		send("POST", "/_test/expire", "username=mario");

		new Balance((result, task) -> mResult = result);
		await(() -> mResult != null);

		assertEquals("OK", mResult.getString("result"));
		// The stored token has changed, which shows that a refresh took place.
		assertNotEquals(expired, ApplicationConfig.getInstance().getLastAccessToken());
	}
}
