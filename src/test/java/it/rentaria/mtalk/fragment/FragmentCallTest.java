/*
 * Checks a keypad call that starts with a caller-ID prefix. The digits are typed, the dial button
 * opens a line picker, and the chosen line leads to the call screen. The test then checks the
 * number, line, and caller-ID preference held by CallManager, and after one more settle the status
 * shows a running timer.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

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
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallTest {
	@Test
	public void keypadCallOnTheChosenLineWithCallerIdHiddenRingsThenConnects() throws Throwable {
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		// The test expects the #31# prefix to be removed from the number and to become
		// CLI_FORCED_OFF, and the remaining 0212345678 to be sent as +390212345678.
		Calls.type(dashboard.findViewById(R.id.v_keyboard), "#31#0212345678");
		dashboard.findViewById(R.id.v_dial_container).performClick();
		ListView lines = ShadowDialog.getLatestDialog().findViewById(R.id.lv_options);
		// The second line, 06 1234 5678 (rows alternate with separators).
		shadowOf(lines).performItemClick(3);
		// AppHost.settle returns the activity in the foreground once pending work has run.
		Activity callScreen = AppHost.settle();

		assertEquals(ActivityCall.class, callScreen.getClass());
		assertEquals(dashboard.getString(R.string.call_calling), Calls.status(callScreen));
		CallInfo call = CallManager.getInstance().getCurrentCall();
		assertEquals("+390212345678", call.getNumber());
		// The chosen line is identified by its URI, 5234567.
		assertEquals("5234567", call.getTargetUri());
		assertEquals(CLIPref.CLI_FORCED_OFF, call.getCLIPref());
		AppHost.settle();
		// The regex accepts 00:00 to 00:09, so the check holds whatever small number of seconds
		// has passed.
		assertTrue(Calls.status(callScreen), Calls.status(callScreen).matches("00:0\\d"));
	}
}
