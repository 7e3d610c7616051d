/*
 * Writes a provisioned user under the legacy preference key and lets the app go on from its first
 * launch to the dashboard. After that dashboard is closed, the next launch must show a dialog
 * whose confirmation opens the what's-new help page.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardWhatsNewTest {
	@Test
	public void afterALegacyMigrationTheDashboardOffersWhatsNew() throws Throwable {
		// commit() writes the legacy user synchronously, so it is in place before the app
		// launches.
		RuntimeEnvironment.getApplication().getSharedPreferences("MNET_TALK_PREFS", Context.MODE_PRIVATE).edit()
				.putString("PROVISIONED_USER", "{\"user\":{\"userid\":\"mario\",\"user_password\":\"mario-pass\"}}").commit();
		LoginBrowser.grantAllPermissions();
		Activity dashboard = LoginBrowser.goOnUntil(AppHost.launch(), ActivityDashboard.class);
		dashboard.onBackPressed();
		AppHost.settle();

		// The offer is checked on the second launch, after the migrated dashboard was closed.
		AppHost.launch();
		Dialogs.ok(false);

		Intent browser = AppHost.nextOtherApp();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser must open exactly the URL held in the help_center_whatsnew string.
		assertEquals(dashboard.getString(R.string.help_center_whatsnew), browser.getDataString());
	}
}
