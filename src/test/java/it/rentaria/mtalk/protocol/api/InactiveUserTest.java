/*
 * Checks that a request for a user the server has deactivated logs that user out and stores the
 * reason. The user logs in, is deactivated through a test endpoint, and then a balance request is
 * made.
 */
package it.rentaria.mtalk.protocol.api;

import static it.rentaria.host.ServerSide.await;
import static it.rentaria.host.ServerSide.login;
import static it.rentaria.host.ServerSide.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.api.oauth.LoginHandlerBase.LogoutReason;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.api.oauth.Balance;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class InactiveUserTest {
	/**
	 * Set by the Balance callback; the test waits on it only to know the request has finished.
	 */
	private JSONObject mResult;

	@Test
	public void anInactiveUserIsLoggedOut() throws Throwable {
		ReplacementServer.start().reset();
		login("luigi", "luigi-pass");
		// Deactivates the account on the server after login, so the client still holds a token
		// that the server will now refuse.
		send("POST", "/_test/deactivate", "username=luigi");

		new Balance((result, task) -> mResult = result);
		await(() -> mResult != null);

		// No login remains after the refused request.
		assertFalse(LoginHandler.getInstance().hasLoginSafe(this, "test"));
		// The reason is stored as the ordinal of LogoutReason.
		assertEquals(LogoutReason.UnauthorizedUser.ordinal(), ApplicationConfig.getInstance().getUserInvalidatedReason());
	}
}
