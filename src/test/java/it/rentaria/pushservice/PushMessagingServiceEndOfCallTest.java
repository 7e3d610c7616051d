/*
 * Delivers two pushed calls, each followed by an end-of-call push with a different cause. The
 * unanswered one must leave a missed-call notification and a missed entry in the call log. The one
 * answered elsewhere must leave an answered-elsewhere notification and an answered entry. Both
 * leave no call and no ringing notification. lastCall picks the newest call-log entry for each
 * check.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.bean.Cause;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceEndOfCallTest {
	@Test
	public void endOfCallPushesLeaveAMissedCallOrOneAnsweredElsewhere() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		// Each push is settled before its end push so the call is ringing when the end arrives.
		JSONObject missed = Push.call("+390298765432", "390612345678");
		Push.deliver(missed);
		AppHost.settle();
		// The end push is built from the original push so it ends that same call, with the cause
		// given as the enum's ordinal.
		Push.deliver(Push.callEnd(missed, Cause.UNANSWERED.ordinal()));
		AppHost.settle();
		assertFalse(CallManager.getInstance().hasCall());
		Notification notice = Calls.notification(dashboard.getString(R.string.notification_missed_call_title));
		// The notice shows the caller's number formatted with spaces.
		assertEquals("+39 02 9876 5432", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		CDR entry = lastCall();
		assertEquals("+390298765432", entry.getRemote());
		assertTrue(entry.isMissed());

		// A different caller keeps this entry apart from the first call's.
		JSONObject elsewhere = Push.call("+390611112222", "390612345678");
		Push.deliver(elsewhere);
		AppHost.settle();
		// ANSWERED_ELSEWHERE should leave an answered call, not a missed one.
		Push.deliver(Push.callEnd(elsewhere, Cause.ANSWERED_ELSEWHERE.ordinal()));
		AppHost.settle();
		assertFalse(CallManager.getInstance().hasCall());
		notice = Calls.notification(dashboard.getString(R.string.notification_answered_elsewhere_title));
		assertEquals("+39 06 1111 2222", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		entry = lastCall();
		assertEquals("+390611112222", entry.getRemote());
		// A call picked up on another device counts as an incoming answered call in the log.
		assertTrue(entry.isIncomingAnswered());
		// Once ended, neither call may leave its ringing notification behind.
		assertNull(Calls.notification(dashboard.getString(R.string.notification_incoming_call_title)));
	}

	/**
	 * Returns the non-header entry with the largest timestamp; get throws NoSuchElementException
	 * if the log holds only headers or nothing at all.
	 */
	private static CDR lastCall() throws Throwable {
		return CDRHandler.getInstance().getAll().stream().filter(cdr -> !cdr.isSectionHeader())
				.max((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp())).get();
	}
}
