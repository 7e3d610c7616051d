/*
 * Checks the test-call shortcut on the dashboard. After the line is chosen, the call screen dials
 * the fixed audio-check number, shows the test-call name, and connects. Hanging up returns to the
 * dashboard, and the call log then has to hold an answered test call.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallTestCallTest {
	@Test
	public void theTestCallShortcutCallsTheAudioCheckNumber() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		View shortcut = dashboard.findViewById(R.id.v_test_call);
		// isShown is true only when the view and all its ancestors are visible.
		assertTrue(shortcut.isShown());

		shortcut.performClick();
		// Picks the option at adapter position 1 in the dialog's list.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_options)).performItemClick(1);
		Activity callScreen = AppHost.settle();

		assertEquals(ActivityCall.class, callScreen.getClass());
		// The number dialled is the fixed 5000001, not anything typed.
		assertEquals("5000001", CallManager.getInstance().getCurrentCall().getNumber());
		assertEquals(dashboard.getString(R.string.call_test), ((TextView) callScreen.findViewById(R.id.tv_displayname)).getText().toString());
		AppHost.settle();
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:0\\d"));
		callScreen.findViewById(R.id.v_hangup).performClick();
		// Hanging up should bring the dashboard itself back to the foreground.
		assertEquals(dashboard, AppHost.settle());
		// getAll mixes section headers with call entries, so headers are filtered out before
		// looking for an answered test call.
		assertTrue(CDRHandler.getInstance().getAll().stream().anyMatch(cdr -> !cdr.isSectionHeader() && cdr.isTest() && cdr.isAnswered()));
	}
}
