/*
 * Checks that a user who signs in without permissions goes to the permissions screen. That screen
 * asks for one permission group after another, then for exemption from battery optimisation.
 * Afterwards the dashboard must show and no permission or authorisation may still be needed. The
 * loop answers each system request as granted; the battery request is answered by hand afterwards.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningPermissionsRequestTest {
	@Test
	public void eachPermissionGroupAndTheBatteryExemptionAreAskedInTurn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		// No grantAllPermissions here, unlike the other provisioning tests, so sign-in stops at
		// the permissions screen.
		Activity screen = LoginBrowser.signIn(login, "luigi", "luigi-pass");
		assertEquals(ActivityProvisioningPermissionsRequest.class, screen.getClass());

		List<String> asked = new ArrayList<>();
		ShadowActivity.PermissionsRequest answered = null;
		// Ends when the latest request is the object just answered, meaning the screen asked
		// nothing new; answered starts as null, so the first request always enters the loop.
		for (ShadowActivity.PermissionsRequest request; (request = shadowOf(screen).getLastRequestedPermission()) != answered; answered = request) {
			// The user allows the group; the system hands the answer back to the screen.
			asked.addAll(Arrays.asList(request.requestedPermissions));
			shadowOf(app).grantPermissions(request.requestedPermissions);
			// Delivers the answer the way the system would; new int[n] is all zeros, and zero is
			// PERMISSION_GRANTED, so every permission in the group counts as allowed.
			shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
					new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
							.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]));
			AppHost.settle();
		}
		assertTrue(asked.containsAll(Arrays.asList("android.permission.CALL_PHONE", "android.permission.RECORD_AUDIO",
				"android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS")));

		// Last, the system's battery-optimisation request: the user allows it.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// The exemption is set on the power manager before the result arrives, so the screen finds
		// it granted when it checks.
		shadowOf(screen).receiveResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
				Uri.parse("package:" + app.getPackageName())), Activity.RESULT_OK, null);

		assertEquals(ActivityDashboard.class, AppHost.settle().getClass());
		assertNull(PermissionsManager.getInstance().checkForNeedfulPermissionsAndAuthorizations());
		assertTrue(PowerHandler.getInstance().isIgnoringBatteryOptimizations());
	}
}
