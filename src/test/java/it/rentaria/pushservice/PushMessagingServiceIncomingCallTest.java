/*
 * Follows a pushed call from delivery to answer. The push must be acknowledged OK and must post a
 * ringing notification with the formatted caller and a full-screen intent. Tapping the
 * notification body opens the call screen in the ringing state, and the answer button starts the
 * call timer.
 */
package it.rentaria.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceIncomingCallTest {
	@Test
	public void pushedCallIsAcknowledgedRingsAndIsAnsweredOnTheCallScreen() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// Answer and reject as buttons, not swipes (advanced settings).
		ApplicationConfig.getInstance().setIncomingCallDisableDragging(true);

		JSONObject push = Push.call("+390298765432", "390612345678");
		// Push.deliver's result must be true for this push.
		assertTrue(Push.deliver(push));
		AppHost.settle();

		// OK is the acknowledgment of an accepted call, as opposed to the KO of the refused ones.
		assertEquals("OK", Push.state(push).getString("ack"));
		Notification ringing = Calls.notification(dashboard.getString(R.string.notification_incoming_call_title));
		assertEquals("+39 02 9876 5432", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A full-screen intent lets the ringing screen open over a locked phone.
		assertNotNull(ringing.fullScreenIntent);
		// Tapping the notification body, not one of its actions, opens the call screen while the
		// call still rings.
		ringing.contentIntent.send();
		Activity callScreen = AppHost.settle();
		assertEquals(ActivityCall.class, callScreen.getClass());
		// The screen shows the local ringing status until the call is answered.
		assertEquals(dashboard.getString(R.string.call_local_ringing), Calls.status(callScreen));

		// With dragging disabled, v_answer can be clicked directly.
		callScreen.findViewById(R.id.v_answer).performClick();
		AppHost.settle();
		// The timer under ten seconds confirms the answer took effect; the actual status is the
		// failure message.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:0\\d"));
	}
}
