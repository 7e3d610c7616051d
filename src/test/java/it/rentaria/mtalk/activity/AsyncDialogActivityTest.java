package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.pushservice.PushMessagingService;

@RunWith(RobolectricTestRunner.class)
public class AsyncDialogActivityTest {
	@Test
	public void goodCallOfTenSecondsEndsWithTheRateTheAppDialog() throws Throwable {
		// The prompt comes after one good call in RATE_APP_STATISTICAL_RATIO, drawn at random: here every one.
		Constants.RATE_APP_STATISTICAL_RATIO = 1;
		LoginBrowser.signInToDashboard("mario", "mario-pass");
		Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Push.data(Push.call("390611111111", "390612345678"))));
		AppHost.settle();
		// Answered, and hung up when the call has lasted ten seconds: the engine reports the call's
		// quality once a second, and the clock moves in tenths so that no two reports share a step.
		CallManager.getInstance().answer();
		for (int step = 0; step < 300 && CallManager.getInstance().getCurrentCall().getDurationMs() < 10000; step++) {
			AppHost.startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		CallManager.getInstance().hangUp();
		Activity onScreen = AppHost.settle();

		assertEquals(AsyncDialogActivity.class, onScreen.getClass());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(onScreen.getString(R.string.rate_app), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertEquals("market://details?id=it.rentaria.mtalk", shadowOf(onScreen.getApplication()).getNextStartedActivity().getDataString());
		// The call's event reached analytics with its duration in seconds.
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("duration_sec=10,")));
	}
}
