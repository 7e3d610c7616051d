/*
 * From the account tab, opens the upgrade page for the free number and the page for getting a new
 * number, both as browser intents. The free-number row is the second child of the landline list
 * when the first child carries the list's own id, and the first child otherwise. The upgrade URL
 * carries the number in numero inside redirect_uri. Each page is fetched to check its heading and
 * that the user is signed in.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;

@RunWith(RobolectricTestRunner.class)
public class FragmentAccountUpgradeTest {
	@Test
	public void aFreeNumbersUpgradeAndANewNumberOpenTheirPagesSignedIn() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_account).performClick();
		AppHost.settle();
		ViewGroup landlines = dashboard.findViewById(R.id.v_landlines_list);
		View freeNumber = landlines.getChildAt(0).getId() == R.id.v_landlines_list ? landlines.getChildAt(1) : landlines.getChildAt(0);

		// The upgrade link is the row's right-hand label, not the row itself.
		freeNumber.findViewById(R.id.tv_right_label).performClick();
		AppHost.settle();
		Intent upgrade = AppHost.nextOtherApp();
		assertEquals("390298765432", Uri.parse(upgrade.getData().getQueryParameter("redirect_uri")).getQueryParameter("numero"));
		String page = Phone.browse(upgrade);
		assertTrue(page, page.contains("Upgrade your free number") && page.contains("Signed in as mario"));

		dashboard.findViewById(R.id.v_add_landline).performClick();
		AppHost.settle();
		// The intent is read after settle so the add-landline tap has already sent it.
		page = Phone.browse(AppHost.nextOtherApp());
		assertTrue(page, page.contains("Get a smart number") && page.contains("Signed in as mario"));
	}
}
