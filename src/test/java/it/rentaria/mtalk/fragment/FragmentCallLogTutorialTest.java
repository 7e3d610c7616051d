/*
 * Checks when the call log's swipe-tutorial flag is set. Two missed calls give the log entries,
 * and the first visit to the All page leaves the flag unset. Leaving the tab and coming back then
 * sets it.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallLogTutorialTest {
	@Test
	public void theFirstVisitToTheAllPageShowsTheSwipeTutorialOnce() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// Two missed-call pushes give the call log entries to show.
		Push.missedCall("393471112222", "390612345678");
		Push.missedCall("390655443322", "390298765432");
		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();
		dashboard.findViewById(R.id.tv_selector_all).performClick();
		AppHost.settle();
		// The flag is still false right after the first visit.
		assertFalse(ApplicationConfig.getInstance().getCDRTutorialShown());

		dashboard.findViewById(R.id.tab_call).performClick();
		// The test expects leaving the call-log tab and opening it again, then settling, to set
		// the flag.
		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();

		assertTrue(ApplicationConfig.getInstance().getCDRTutorialShown());
	}
}
