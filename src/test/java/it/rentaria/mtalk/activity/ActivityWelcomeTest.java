/*
 * Checks that a login the legacy version left in shared preferences is taken over on first launch
 * with no user input. Launch must land on the landline selection, the user must be provisioned as
 * mario, and the legacy flag must read false afterwards.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLandlinesSelection;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {
	@Test
	public void aLegacyLoginIsMigratedSilently() throws Throwable {
		// The login that the legacy version left in the app's preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("MNET_TALK_PREFS", Context.MODE_PRIVATE).edit()
				.putString("PROVISIONED_USER", "{\"user\":{\"userid\":\"mario\",\"user_password\":\"mario-pass\"}}").commit();

		// No login screen comes between launch and the landline selection, which is what makes the
		// migration silent.
		assertEquals(ActivityProvisioningLandlinesSelection.class, AppHost.launch().getClass());
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
		assertFalse(ApplicationConfig.getInstance().isLegacyAppProvisioned());
	}
}
