/*
 * Checks that a legacy user who accepts every consent request has the consents saved on the
 * server, and that the screen moves on only once. The test agrees to each request and waits on the
 * local flags for the last two updates. It then counts started activities and refreshes the user
 * from the server to read the stored consents.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.commons.bean.Consent;
import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.ServerSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.MnetInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningUserConsentTest {
	/**
	 * Set by the refresh callback to the value it receives; it stays null until the callback runs,
	 * which is what the wait polls for.
	 */
	private Integer mRefreshed;

	@Test
	public void acceptedConsentsReachTheServerBeforeTheScreenGoesOnOnce() throws Throwable {
		// A user who has not accepted the service conditions, signed in by the legacy version.
		LoginBrowser.grantAllPermissions();
		RuntimeEnvironment.getApplication().getSharedPreferences("MNET_TALK_PREFS", Context.MODE_PRIVATE).edit()
				.putString("PROVISIONED_USER", "{\"user\":{\"userid\":\"luigi\",\"user_password\":\"luigi-pass\"}}").commit();
		Activity consents = AppHost.launch();
		assertEquals(ActivityProvisioningUserConsent.class, consents.getClass());

		for (int shown = 0; shown < 3; shown++) {
			consents.findViewById(R.id.sw_agree).performClick();
			AppHost.settle();
		}
		// The fourth agreement is not followed by settling, so the wait below drives the looper
		// itself until both server updates are answered.
		consents.findViewById(R.id.sw_agree).performClick();
		// Both updates (service conditions and marketing) are answered; AppHost starts nothing meanwhile.
		ApplicationConfig config = ApplicationConfig.getInstance();
		int done = Consent.ShowingStatus.DONT_SHOW_ANYMORE.ordinal();
		// Polls up to 100 times, each round sleeping 20 ms and running 100 ms of main-looper time,
		// until both flags read DONT_SHOW_ANYMORE.
		for (int wait = 0; wait < 100 && (config.getServiceConditionOverallConsentViewShown() != done
				|| config.getInternalMarketingConsentViewShown() != done); wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(done, config.getServiceConditionOverallConsentViewShown());
		assertEquals(done, config.getInternalMarketingConsentViewShown());
		int asked = 0;
		// Drains the queue of started activities; a count of exactly one means the screen moved on
		// once.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			asked++;
		assertEquals(1, asked);

		// The refresh reads the consents back from the server, so the checks below see what was
		// stored there and not local state.
		ProfileHandler.getInstance().refreshUser(error -> mRefreshed = error);
		ServerSide.await(() -> mRefreshed != null);
		MnetInfo mnet = ProfileHandler.getInstance().getUser().getMnetInfo();
		assertTrue(mnet.hasServiceConditionsAccepted());
		assertEquals(1, mnet.getPromoSocial());
	}
}
