/*
 * Drives a call through its notifications alone. A pushed call is answered from the ringing
 * notification's action, the in-progress notification is checked as the phone-call foreground one
 * and its action hangs up, and a second pushed call is rejected from its notification. Each step
 * settles the app host and checks which activity ends on top and whether CallManager still holds a
 * call.
 */
package it.rentaria.mtalk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkService;

@RunWith(RobolectricTestRunner.class)
public class NotificationsEventsReceiverTest {
	@Test
	public void answerHangUpAndRejectFromTheCallNotifications() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The incoming-call title is the key used to find the ringing notification both times.
		String incoming = dashboard.getString(R.string.notification_incoming_call_title);

		Push.deliver(Push.call("+390298765432", "390612345678"));
		AppHost.settle();
		Notification ringing = Calls.notification(incoming);
		// The ringing notification's actions are read by position: index 1 is answer here and
		// index 0 is reject further down.
		assertEquals(dashboard.getString(R.string.answer), ringing.actions[1].title.toString());
		// Sending the action's PendingIntent stands for the user tapping it; settle then starts
		// whatever activity it asks for.
		ringing.actions[1].actionIntent.send();
		Activity callScreen = AppHost.settle();
		assertEquals(ActivityCall.class, callScreen.getClass());
		// The status shows the call timer, and 00:0\d means the call has been up for under ten
		// seconds; the actual status is the failure message.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:0\\d"));

		// Robolectric's ShadowService records the notification last passed to startForeground.
		ShadowService service = Shadow.extract(MtalkService.getInstance());
		Notification ongoing = Calls.notification(dashboard.getString(R.string.notification_call_in_progress_title));
		// The foreground notification must be the very in-progress one found by title.
		assertEquals(ongoing, service.getLastForegroundNotification());
		// A phoneCall foreground service, as Android 14 allows it: declared so, with its permissions.
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL, MtalkService.getInstance().getForegroundServiceType());
		ServiceInfo declared = dashboard.getPackageManager().getServiceInfo(new ComponentName(dashboard, MtalkService.class), 0);
		// The declared type is a bitmask that may hold several types, so only the phone-call bit
		// is tested.
		assertTrue((declared.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL) != 0);
		assertEquals(PackageManager.PERMISSION_GRANTED, dashboard.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL));
		assertEquals(PackageManager.PERMISSION_GRANTED, dashboard.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS));
		assertEquals(dashboard.getString(R.string.hangup), ongoing.actions[0].title.toString());
		ongoing.actions[0].actionIntent.send();
		// settle returns the top activity, so getting the dashboard back means the call screen
		// finished and was popped.
		assertEquals(dashboard, AppHost.settle());
		assertFalse(CallManager.getInstance().hasCall());

		Push.deliver(Push.call("+390298765432", "390612345678"));
		AppHost.settle();
		ringing = Calls.notification(incoming);
		assertEquals(dashboard.getString(R.string.reject), ringing.actions[0].title.toString());
		// Reject is action 0 on the ringing notification.
		ringing.actions[0].actionIntent.send();
		assertEquals(dashboard, AppHost.settle());
		assertFalse(CallManager.getInstance().hasCall());
		// After the rejection no ringing notification is left behind.
		assertNull(Calls.notification(incoming));
	}
}
