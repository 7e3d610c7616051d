package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningLoginTest {
	@Test
	public void passwordLoginReachesTheDashboard() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");

		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
	}
}
