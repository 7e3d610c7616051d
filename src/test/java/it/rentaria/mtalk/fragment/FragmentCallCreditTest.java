/*
 * Checks the credit shown on the dashboard and in the credit dialog, and that the dialog's buy
 * action opens a web page for the signed-in user. After sign-in the main looper is idled so that
 * the ticker text is in place. The dialog is read row by row, and its go-ahead button is followed
 * to the next app intent, which Phone.browse loads as a page.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallCreditTest {
	@Test
	public void theCreditTickerAndDialogShowTheSmartNumbersCreditAndBuyCreditOnTheWeb() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("anna", "anna-pass");
		// Runs ten seconds of simulated main-looper time, so that delayed updates to the ticker
		// run before its text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals("30 | 10 min", ((TextView) dashboard.findViewById(R.id.tv_credit_info)).getText().toString());

		dashboard.findViewById(R.id.v_credit_container).performClick();
		Dialog credit = ShadowDialog.getLatestDialog();
		ViewGroup rows = credit.findViewById(R.id.v_content);
		// The third child of the dialog's content group is expected to be the smart-number row.
		View smart = rows.getChildAt(2);
		assertEquals(dashboard.getString(R.string.smart_number_pro_1), ((TextView) smart.findViewById(R.id.tv_type)).getText().toString());
		assertEquals(View.VISIBLE, smart.getVisibility());
		assertEquals("2,00 €", ((TextView) credit.findViewById(R.id.v_credit).findViewById(R.id.tv_value)).getText().toString());

		credit.findViewById(R.id.v_goahead).performClick();
		AppHost.settle();
		// The page text is also the assertion message, so a failure prints what was actually
		// loaded.
		String page = Phone.browse(AppHost.nextOtherApp());
		assertTrue(page, page.contains("Buy credit") && page.contains("Signed in as anna"));
	}
}
