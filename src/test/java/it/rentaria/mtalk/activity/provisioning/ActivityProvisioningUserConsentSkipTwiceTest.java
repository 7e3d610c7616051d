/*
 * Checks that tapping skip twice in quick succession on the first marketing offer skips only that
 * offer. The screen must stay, the partners' offer must show next with its skip link, and only the
 * internal marketing consent may be marked shown. The user is a legacy login who has not accepted
 * the service conditions.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.commons.bean.Consent;
import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.protocol.UserConsentsHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningUserConsentSkipTwiceTest {
	@Test
	public void skipTappedTwiceOnTheFirstOfferStillAsksAboutThePartnersOffers() throws Throwable {
		// A user who has not accepted the service conditions, signed in by the legacy version.
		LoginBrowser.grantAllPermissions();
		// The stored legacy login makes launch open the consent screen directly, with no login
		// step.
		RuntimeEnvironment.getApplication().getSharedPreferences("MNET_TALK_PREFS", Context.MODE_PRIVATE).edit()
				.putString("PROVISIONED_USER", "{\"user\":{\"userid\":\"luigi\",\"user_password\":\"luigi-pass\"}}").commit();
		Activity consents = AppHost.launch();
		// The two requests of the service conditions.
		for (int shown = 0; shown < 2; shown++) {
			// Agrees to each of the two service-conditions requests, after which the
			// news-and-offers request is on screen.
			consents.findViewById(R.id.sw_agree).performClick();
			AppHost.settle();
		}

		// Skip on the news and offers, and again before the request has slid out.
		consents.findViewById(R.id.tv_ignore).performClick();
		// This second tap comes before any settling, while the first skip is still in progress,
		// and must not skip the partners' offer as well.
		consents.findViewById(R.id.tv_ignore).performClick();
		assertEquals(consents, AppHost.settle());

		assertEquals("I agree to receive offers from partners.", ((TextView) consents.findViewById(R.id.tv_request)).getText().toString());
		assertEquals(View.VISIBLE, consents.findViewById(R.id.tv_ignore).getVisibility());
		UserConsentsHandler handler = UserConsentsHandler.getInstance();
		assertEquals(Consent.ShowingStatus.SHOWN, handler.getShownStatus(Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING));
		assertEquals(Consent.ShowingStatus.NOT_SHOWN, handler.getShownStatus(Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING));
	}
}
