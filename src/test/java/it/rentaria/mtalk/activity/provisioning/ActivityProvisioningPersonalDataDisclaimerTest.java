/*
 * Checks the personal-data disclaimer screen. It loads its page, and declining shows the
 * don't-agree message. After OK the user stays on the same screen with the disclaimer not
 * accepted. Agreeing then stores acceptance and moves on to the login screen.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningPersonalDataDisclaimerTest {
	@Test
	public void theDisclaimerIsAcceptedAfterDecliningOnce() throws Exception {
		LoginBrowser.grantAllPermissions();
		Activity disclaimer = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningPersonalDataDisclaimer.class);
		WebView page = disclaimer.findViewById(R.id.wv_content);
		// The page loaded is the address held in the app's string resource, not one built at run
		// time.
		assertEquals(disclaimer.getString(R.string.activity_missing_permissions_disclaimer_url), shadowOf(page).getLastLoadedUrl());

		disclaimer.findViewById(R.id.v_disclaimer_dontagree).findViewById(R.id.v_button).performClick();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		assertEquals(disclaimer.getString(R.string.activity_missing_permissions_dont_agree_message), message.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		// The same instance must be on screen, so declining neither finishes nor replaces the
		// disclaimer.
		assertSame(disclaimer, AppHost.settle());
		assertFalse(ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted());

		// Each choice is a view with an inner v_button, and the click goes to that inner view, as
		// for the decline above.
		disclaimer.findViewById(R.id.v_disclaimer_agree).findViewById(R.id.v_button).performClick();
		assertEquals(ActivityProvisioningLogin.class, AppHost.settle().getClass());
		assertTrue(ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted());
	}
}
