/*
 * Checks the reachability switch of the smart landline against the push tokens the phone side
 * holds for each landline. This phone's token starts on the landline. Switching it off removes the
 * token from that landline only, and switching it back on restores it.
 */
package it.rentaria.mtalk.fragment;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.isOn;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.pushservice.PushMessagingHandler;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsReachabilityTest {
	@Test
	public void landlineMadeUnreachableAndReachableAgainOnThisPhone() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		String token = PushMessagingHandler.getInstance().getToken();
		// At the start this phone's push token is registered for the landline.
		assertTrue(PhoneSide.pushTokensOf("390612345678").contains(token));

		row(dashboard, SMART, R.id.v_reachable).performClick();
		AppHost.settle();
		assertFalse(isOn(row(dashboard, SMART, R.id.v_reachable)));
		// Only the toggled landline loses the token.
		assertFalse(PhoneSide.pushTokensOf("390612345678").contains(token));
		// The other landline keeps it.
		assertTrue(PhoneSide.pushTokensOf("390298765432").contains(token));

		row(dashboard, SMART, R.id.v_reachable).performClick();
		AppHost.settle();
		assertTrue(isOn(row(dashboard, SMART, R.id.v_reachable)));
		// Switching back on registers the token again.
		assertTrue(PhoneSide.pushTokensOf("390612345678").contains(token));
	}
}
