/*
 * Signs in to the dashboard, then checks the lines logged under the two analytics tags. Sign-in
 * must report the entry-point and provisioned events, the user id and account type, and app
 * activation. messages collects each log entry's text for one tag, so the checks ignore order and
 * any extra entries.
 */
package it.rentaria.mtalk.analytics;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import it.rentaria.host.LoginBrowser;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsManagerTest {
	@Test
	public void signInReachesTheAnalyticsStandIns() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");

		assertTrue(messages("FirebaseAnalytics").containsAll(List.of("logEvent(entry_point, null)", "logEvent(provisioned, null)",
				"setUserId(1001)", "setUserProperty(AccountType, Paid)")));
		assertTrue(messages("AppEventsLogger").contains("activateApp()"));
	}

	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}
