/*
 * Runs a phone validation up to the SMS, then resets the server and checks the code it received.
 * The check must be reported as an expired session because the server has lost the session guid
 * stored from the first step.
 */
package it.rentaria.mtalk.protocol.api;

import static it.rentaria.host.ServerSide.await;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ValidationSessionTest {
	/**
	 * Shared by both requests' callbacks; null means the awaited response has not arrived yet.
	 */
	private JSONObject mResult;

	@Test
	public void aSessionTheServerNoLongerKnowsIsReportedAsExpired() throws Throwable {
		ReplacementServer server = ReplacementServer.start();
		server.reset();
		new SendLightValidation(ProxyType.PHONE, "3331234567", false, (result, smsRetriever) -> mResult = result);
		await(() -> mResult != null);
		// The guid from the first response is kept as the last session, the one the later check
		// belongs to.
		ApplicationConfig.getInstance().setLastSessionGuid(mResult.getString("guid"));
		String sms = PhoneSide.sms("393331234567");
		// The SMS is read before this reset, so the code survives while the session it belongs to
		// does not.
		server.reset();

		// Cleared so that await waits for the second callback instead of passing at once on the
		// first result.
		mResult = null;
		// Every non-digit is stripped from the SMS text, leaving only its digits as the code; the
		// number now carries the 39 prefix.
		new CheckValidation(ProxyType.PHONE, "393331234567", sms.replaceAll("\\D", ""), result -> mResult = result);
		await(() -> mResult != null);

		// preProcessAPIResult maps the raw response to a string resource id, here the
		// expired-session message.
		assertEquals(R.string.oauth_validation_session_expired, OAuthUtils.preProcessAPIResult(mResult));
	}
}
