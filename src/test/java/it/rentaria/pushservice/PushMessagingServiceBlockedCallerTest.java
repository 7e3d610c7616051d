/*
 * Checks two refused pushed calls. One comes from a blacklisted number while blocked-call notices
 * are on, and one has no caller number while anonymous blocking is on. Both must be acknowledged
 * KO without a call or a new screen. Only the blacklisted one may post a notice and leave a
 * call-log entry marked as blocked by the blacklist.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceBlockedCallerTest {
	@Test
	public void callsFromABlacklistedOrAnAnonymousCallerAreRefusedWithoutRinging() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The blocked-caller title is used both to find the notice and to check that no second one
		// appears.
		String blockedTitle = dashboard.getString(R.string.notification_blocked_caller_title);
		BlacklistHandler.getInstance().addNumber("+390298765432");
		// Notices on for the first call only; they are switched off before the second.
		ApplicationConfig.getInstance().setNotifyBlockedCalls(true);

		JSONObject blacklisted = Push.call("+390298765432", "390612345678");
		Push.deliver(blacklisted);
		// Getting the dashboard back means no call screen was opened.
		assertEquals(dashboard, AppHost.settle());
		// Push.state exposes what the app answered to this push; KO is the refusal.
		assertEquals("KO", Push.state(blacklisted).getString("ack"));
		assertFalse(CallManager.getInstance().hasCall());
		Notification blocked = Calls.notification(blockedTitle);
		// The notice shows the number formatted with spaces, not as it arrived.
		assertEquals("+39 02 9876 5432", blocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Section headers are skipped because they are not calls.
		assertTrue(CDRHandler.getInstance().getAll().stream().anyMatch(cdr -> !cdr.isSectionHeader() && cdr.isBlockedByBlacklist()));

		ApplicationConfig.getInstance().setNotifyBlockedCalls(false);
		ApplicationConfig.getInstance().setBlockAnonymousCaller(true);
		// This push carries no caller number; blocked-call notices are off and anonymous blocking
		// is on.
		JSONObject anonymous = Push.call("", "390612345678");
		Push.deliver(anonymous);
		assertEquals(dashboard, AppHost.settle());
		assertEquals("KO", Push.state(anonymous).getString("ack"));
		assertFalse(CallManager.getInstance().hasCall());
		// assertSame shows the notice found is still the first one's object, so this refusal
		// posted none.
		assertSame(blocked, Calls.notification(blockedTitle));
		// Unlike the blacklisted call, the refused anonymous call leaves no entry in the call log.
		assertFalse(CDRHandler.getInstance().getAll().stream().anyMatch(cdr -> !cdr.isSectionHeader() && cdr.isAnonymous()));
	}
}
