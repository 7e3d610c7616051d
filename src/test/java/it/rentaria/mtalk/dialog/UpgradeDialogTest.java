/*
 * Uses a test account whose free number can be upgraded, and reaches the upgrade web page from two
 * places. One is the account tab's upgrade row. The other is the dialog offered when blocking the
 * caller of a missed call to that number. Both routes must hand the browser a URL whose
 * redirect_uri carries the free number in numero. The page fetched from that URL must show the
 * upgrade offer for the signed-in user.
 */
package it.rentaria.mtalk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
	@Test
	public void aSingleFreeNumbersUpgradeRowAndTheUpgradeOfferedForBlockingOpenTheUpgradePage() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("luigi", "luigi-pass");
		dashboard.findViewById(R.id.tab_account).performClick();
		AppHost.settle();
		dashboard.findViewById(R.id.v_upgrade).performClick();
		AppHost.settle();
		// The intent read here is the one sent by the upgrade row.
		assertUpgradePage(AppHost.nextOtherApp());

		Push.missedCall("393471112222", "390511223344");
		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();
		Phone.swipeAndTap(((ListView) ((ViewPager) dashboard.findViewById(R.id.v_pager)).getChildAt(1)
				.findViewById(R.id.lv_recents)).getChildAt(1), R.id.v_block);
		// For this account, blocking opens a dialog instead of blocking at once; its go-ahead
		// button leads to the upgrade page.
		ShadowDialog.getLatestDialog().findViewById(R.id.v_goahead).performClick();
		AppHost.settle();
		assertUpgradePage(AppHost.nextOtherApp());
	}

	private static void assertUpgradePage(Intent browser) throws Exception {
		// redirect_uri is itself a URL, so it is parsed a second time to read numero.
		assertEquals("390511223344", Uri.parse(browser.getData().getQueryParameter("redirect_uri")).getQueryParameter("numero"));
		String page = Phone.browse(browser);
		// The page is passed as the assertion message so a failure shows what was loaded.
		assertTrue(page, page.contains("Upgrade your free number") && page.contains("Signed in as luigi"));
	}
}
