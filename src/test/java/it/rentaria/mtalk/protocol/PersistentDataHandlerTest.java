package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.bean.Consent;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.utils.DeviceId;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataHandlerTest {
	@Test
	public void signedInUserHasTheServersConfigAndTheServerThePhonesPersistentData() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");

		assertTrue(UserConfigHandler.getInstance().hasUriCustomizations());
		JSONObject stored;
		try (InputStream in = new URL("http://127.0.0.1:" + ReplacementServer.start().getPort() + "/talk/api/v1/voip/read_persistent_data/" + DeviceId.getInstance().get()).openStream()) {
			stored = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		}
		assertEquals("PROVISIONED", stored.getString("MTALK_ANDROID_PROVISIONING_STATUS"));
		assertEquals(Consent.Value.GRANTED.ordinal(), stored.getInt("MTALK_ANDROID_SERVICE_CONDITION_OVERALL"));
	}
}
