/*
 * From the voicemail row of the settings tab, choosing e-mail delivery for voicemail must send the
 * user to the number settings page on the web. The test checks that redirect_uri targets the page
 * for the primary landline's number, and that the page loads signed in as mario.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.MtalkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityDivertNumberSettingsTest {
	@Test
	public void theVoicemailEmailIsChangedInTheNumberSettingsOnTheWeb() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_settings).performClick();
		AppHost.settle();
		View voicemail = dashboard.findViewById(R.id.v_voicemail);
		voicemail.performClick();
		Activity divert = AppHost.settle();

		divert.findViewById(R.id.v_divert_type_voicemail).performClick();
		divert.findViewById(R.id.v_delivery_email).performClick();
		Dialogs.ok(false);

		Intent browser = AppHost.nextOtherApp();
		// The number is taken from the MtalkInfo stored as the voicemail row's tag, so it matches
		// whatever line the row belongs to.
		String number = ((MtalkInfo) voicemail.getTag()).getPrimaryLandline().getNumberE164();
		String redirect = browser.getData().getQueryParameter("redirect_uri");
		// redirect_uri must carry the number settings path with the E.164 number as its numero
		// query value.
		assertTrue(redirect, redirect.contains("/voip/numeri/?numero=" + number));
		String page = Phone.browse(browser);
		assertTrue(page, page.contains("Number settings") && page.contains("Signed in as mario"));
	}
}
