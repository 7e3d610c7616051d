/*
 * Checks password login: a wrong password keeps the same login screen with status LOGIN, and the
 * right password then reaches the dashboard with mario provisioned. Exactly one analytics login
 * event must be logged.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningLoginTest {
	@Test
	public void passwordLoginReachesTheDashboardAfterAWrongPassword() throws Throwable {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);

		// signIn returns the screen on screen afterwards, so a failed attempt must return this
		// very instance.
		assertSame(login, LoginBrowser.signIn(login, "mario", "wrong-pass"));
		assertEquals(ProvisioningStatus.LOGIN, ProfileHandler.getInstance().getProvisioningStatus());

		LoginBrowser.goOnUntil(LoginBrowser.signIn(login, "mario", "mario-pass"), ActivityDashboard.class);
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
		// Counting log lines that start with the login event shows that the failed attempt logged
		// none.
		assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.startsWith("logEvent(login,")).count());
	}
}
