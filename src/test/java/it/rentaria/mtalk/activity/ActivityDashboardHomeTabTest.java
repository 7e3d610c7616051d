/*
 * Sets Settings as the home tab, closes the dashboard and launches it again. It checks that the
 * fragment container holds the settings fragment's view and nothing else.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardHomeTabTest {
	@Test
	public void settingsAsHomeTabShowTheSettingsAlone() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The setting is written directly on ApplicationConfig rather than through the screen, and
		// it takes effect through the relaunch below.
		ApplicationConfig.getInstance().setHomeTab(DashboardFragment.Settings);
		dashboard.onBackPressed();
		AppHost.settle();

		ActivityDashboard reopened = (ActivityDashboard) AppHost.launch();

		ViewGroup container = reopened.findViewById(R.id.v_fragment_container);
		Fragment settings = reopened.getSupportFragmentManager().findFragmentByTag(DashboardFragment.Settings.getTag());
		// Exactly one child, and it must be the settings fragment's view, so no other tab's
		// fragment sits beside it.
		assertEquals(1, container.getChildCount());
		assertSame(settings.getView(), container.getChildAt(0));
	}
}
