/*
 * Runs Google sign-in from the login screen twice, using the google.account system property to
 * choose which account each attempt yields. An account the server does not know leaves the user on
 * the same screen with a toast and enables the create-account link. A known account then goes on
 * to the dashboard with the profile provisioned. Both attempts click the same button view, so the
 * order in which the two property values are set matters.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
	@Test
	public void googleSignInReachesTheDashboardAfterAnUnknownAccount() throws Throwable {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		View google = login.findViewById(R.id.v_google_login).findViewById(R.id.v_login);

		System.setProperty("google.account", "nobody@example.test");
		google.performClick();
		// The unknown account keeps the same login activity in front instead of opening a new
		// screen.
		assertSame(login, AppHost.settle());
		assertEquals(login.getString(R.string.provisioning_google_login_issue), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.tv_create_account_info).isEnabled());

		// The property is read again on the next attempt, so changing it here only affects the
		// second click.
		System.setProperty("google.account", "mario@example.test");
		google.performClick();
		LoginBrowser.goOnUntil(AppHost.settle(), ActivityDashboard.class);
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
	}
}
