/*
 * Checks that a first launch with no stored login ends on the provisioning entry screen.
 * Provisioning status must be ENTRY_POINT, and the login button must be shown with its
 * simple-login label.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityEntryPointTest {
	@Test
	public void newInstallGoesThroughWelcomeToTheProvisioningEntryPoint() throws Exception {
		// The activity that launch returns is the one left on screen, so it must already be the
		// entry screen and not the welcome screen it passed through.
		Activity onScreen = AppHost.launch();

		assertEquals(ActivityProvisioningEntryPoint.class, onScreen.getClass());
		assertEquals(ProvisioningStatus.ENTRY_POINT, ProfileHandler.getInstance().getProvisioningStatus());
		TextView login = onScreen.findViewById(R.id.v_login);
		assertTrue(login.isShown());
		assertEquals(onScreen.getString(R.string.provisioning_welcome_simple_login), login.getText().toString());
	}
}
