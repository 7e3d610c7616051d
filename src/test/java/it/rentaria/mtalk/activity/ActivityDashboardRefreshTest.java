/*
 * After sign-in the dashboard sends the user to the system's battery-optimisation request. While
 * the user is there, the account is deactivated on the server side. On return, the test expects
 * the refreshed profile to move the app to the provisioning entry screen.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardRefreshTest {
	@Test
	public void backAfterTheBatteryRequestAWhileLaterTheRefreshedProfileOfAClosedAccountSignsOut() throws Throwable {
		Activity dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		Dialogs.ok(false);
		Intent request = AppHost.nextOtherApp();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		// The request must name this app's package as package:<name> data.
		assertEquals("package:" + dashboard.getPackageName(), request.getDataString());

		PhoneSide.ask("deactivate", "username=mario");
		// The last refresh is set 31000 ms, that is 31 seconds, in the past, so the return counts
		// as coming a while later.
		ApplicationConfig.getInstance().setLastUserRefreshTimestamp(System.currentTimeMillis() - 31000);
		Activity screen = AppHost.returnFromOtherApp(request, Activity.RESULT_OK);

		// With the account closed, the screen in front after the return must be the provisioning
		// entry point.
		assertEquals(ActivityProvisioningEntryPoint.class, screen.getClass());
	}
}
