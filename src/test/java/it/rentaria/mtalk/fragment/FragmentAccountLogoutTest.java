/*
 * Logs out from the account tab and checks both sides. The app must go to the entry screen. The
 * server must hold no push token for the user's landline, so calls to it stop ringing on this
 * device. The token count goes from 1 after sign-in to 0 after logout.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;

@RunWith(RobolectricTestRunner.class)
public class FragmentAccountLogoutTest {
	@Test
	public void logOutStopsTheLandlinesRingingHereAndGoesToTheEntryScreen() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		assertEquals(1, PhoneSide.pushTokensOf("390612345678").size());
		dashboard.findViewById(R.id.tab_account).performClick();
		AppHost.settle();

		dashboard.findViewById(R.id.tv_logout).performClick();
		// Logging out asks for confirmation; pressing ok in the latest dialog carries it out.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		Activity screen = AppHost.settle();

		assertEquals(ActivityProvisioningEntryPoint.class, screen.getClass());
		assertEquals(0, PhoneSide.pushTokensOf("390612345678").size());
	}
}
