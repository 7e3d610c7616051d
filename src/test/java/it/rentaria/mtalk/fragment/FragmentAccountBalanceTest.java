/*
 * Shows the account tab's balance, opens the buy-credit page from it, then changes the balance on
 * the server side and brings the app back to the front. The last-refresh timestamp is moved 61
 * seconds into the past so that returning requests the balance again. The same TextView then shows
 * the new amount.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class FragmentAccountBalanceTest {
	@Test
	public void creditBoughtOnTheWebShowsOnTheAccountTabAtTheNextRefresh() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_account).performClick();
		AppHost.settle();
		TextView balance = dashboard.findViewById(R.id.v_balance).findViewById(R.id.tv_sublabel);
		// The amount is shown with a comma decimal separator and the euro sign, so 5.00 appears as
		// 5,00 €.
		assertEquals("Balance: 5,00 €", balance.getText().toString());

		dashboard.findViewById(R.id.v_balance).performClick();
		AppHost.settle();
		String page = Phone.browse(AppHost.nextOtherApp());
		assertTrue(page, page.contains("Buy credit") && page.contains("Signed in as mario"));
		// The server learns the new balance, 15.00, before the app comes back.
		PhoneSide.ask("balance", "username=mario&balance=15.00");
		// Backdating the last update by 61000 ms is what lets the return fetch the new amount
		// instead of keeping the one already shown.
		ApplicationConfig.getInstance().setLastBalanceUpdateTimestamp(System.currentTimeMillis() - 61000);
		AppHost.returnFromOtherApp(null, 0);

		assertEquals("Balance: 15,00 €", balance.getText().toString());
	}
}
