/*
 * Opens each link on the account tab and checks the intent it hands to another app: sharing the
 * smart number, then the rates, FAQ, terms and communication-preferences pages. open taps a row,
 * lets the host settle and takes the next outgoing intent, so each call pairs one tap with one
 * intent. Web pages are fetched through Phone.browse and checked for their heading; the
 * preferences page is also checked for the signed-in user.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
public class FragmentAccountLinksTest {
	@Test
	public void theAccountTabSharesTheNumberAndOpensRatesFaqTermsAndCommunicationPreferences() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_account).performClick();
		AppHost.settle();

		ViewGroup landlines = dashboard.findViewById(R.id.v_landlines_list);
		// When the first child of the landline list carries the list's own id, that child is taken
		// as the smart number; otherwise the second child is.
		View smartNumber = landlines.getChildAt(0).getId() == R.id.v_landlines_list ? landlines.getChildAt(0) : landlines.getChildAt(1);
		// The share row starts a chooser, and the ACTION_SEND intent sits inside it as
		// EXTRA_INTENT.
		Intent share = open(smartNumber).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("06 1234 5678"));
		assertTrue(Phone.browse(open(dashboard.findViewById(R.id.v_rates))).contains("Rates"));
		// The FAQ intent's URL is compared with the resource string directly instead of fetching a
		// page.
		assertEquals(dashboard.getString(R.string.help_center_faq), open(dashboard.findViewById(R.id.v_faq)).getDataString());
		assertTrue(Phone.browse(open(dashboard.findViewById(R.id.v_terms_of_service))).contains("Service conditions"));
		String preferences = Phone.browse(open(dashboard.findViewById(R.id.v_communication_preferences)));
		assertTrue(preferences, preferences.contains("Communication preferences") && preferences.contains("Signed in as mario"));
	}

	/** Taps the row and returns the intent it started for another app. */
	private static Intent open(View row) throws Exception {
		// The next intent is read only after settle, so the work the click started has already
		// run.
		row.performClick();
		AppHost.settle();
		return AppHost.nextOtherApp();
	}
}
