/*
 * Checks that signing in loads the server's per-user configuration and saves the phone's
 * persistent data on the server. That data is read back through the server API under this device's
 * id.
 */
package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.bean.Consent;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.ServerSide;
import it.rentaria.mtalk.utils.DeviceId;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataHandlerTest {
	@Test
	public void signedInUserHasTheServersConfigAndTheServerThePhonesPersistentData() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");

		assertTrue(UserConfigHandler.getInstance().hasUriCustomizations());
		// The saved record is read by the device id, and its fields are under the data object.
		JSONObject stored = new JSONObject(ServerSide.send("GET", "/talk/api/v1/voip/read_persistent_data/" + DeviceId.getInstance().get(), null)).getJSONObject("data");
		assertEquals("PROVISIONED", stored.getString("MTALK_ANDROID_PROVISIONING_STATUS"));
		// Consent is stored as the ordinal of Consent.Value, so reordering that enum changes the
		// stored number.
		assertEquals(Consent.Value.GRANTED.ordinal(), stored.getInt("MTALK_ANDROID_SERVICE_CONDITION_OVERALL"));
	}
}
