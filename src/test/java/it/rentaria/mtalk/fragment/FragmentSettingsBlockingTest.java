/*
 * Checks the call-blocking switches in Settings against BlacklistHandler.isBlocked and the app
 * config. Each click flips one switch. The order tests how the anonymous and unknown switches
 * interact, and the blocked-call notification switch is checked last.
 */
package it.rentaria.mtalk.fragment;

import static it.rentaria.mtalk.fragment.SettingsScreen.isOn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.BlacklistHandler;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsBlockingTest {
	@Test
	public void unknownAndAnonymousCallersBlockedAndTheAnonymousChoiceComesBack() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		BlacklistHandler blacklist = BlacklistHandler.getInstance();

		dashboard.findViewById(R.id.v_block_anonymous).performClick();
		// With only the anonymous switch on, an anonymous caller is blocked and an ordinary number
		// is not.
		assertTrue(blacklist.isBlocked("anonymous", null));
		assertFalse(blacklist.isBlocked("+393471112233", null));

		// Turns anonymous blocking off again, then turns unknown blocking on.
		dashboard.findViewById(R.id.v_block_anonymous).performClick();
		dashboard.findViewById(R.id.v_block_unknown).performClick();
		assertTrue(blacklist.isBlocked("+393471112233", null));
		// The same number passed with a non-null second argument, 7, is not blocked.
		assertFalse(blacklist.isBlocked("+393471112233", 7L));
		// An anonymous caller stays blocked under unknown blocking even though its own switch was
		// turned off.
		assertTrue(blacklist.isBlocked("anonymous", null));

		dashboard.findViewById(R.id.v_block_unknown).performClick();
		assertFalse(blacklist.isBlocked("+393471112233", null));
		assertFalse(blacklist.isBlocked("anonymous", null));
		// Turning unknown blocking off leaves the anonymous switch off as well.
		assertFalse(isOn(dashboard.findViewById(R.id.v_block_anonymous)));

		dashboard.findViewById(R.id.v_blocked_call_notification).performClick();
		assertFalse(isOn(dashboard.findViewById(R.id.v_blocked_call_notification)));
		// One click turns the notification switch off, and the config value follows it.
		assertFalse(ApplicationConfig.getInstance().getNotifyBlockedCalls());
	}
}
