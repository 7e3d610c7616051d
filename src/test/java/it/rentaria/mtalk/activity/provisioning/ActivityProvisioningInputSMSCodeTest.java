/*
 * Checks that when the server has lost the SMS validation session, typing the right code shows the
 * expired-session message. After OK, the app must return to the login screen with status LOGIN.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningInputSMSCodeTest {
	@Test
	public void anExpiredValidationSessionStartsTheLoginAgain() throws Throwable {
		// enter types the number and returns the screen whose tv_already_received link leads on to
		// the code entry.
		MobileNumber.enter(MobileNumber.openLogin(), "3331234567").findViewById(R.id.tv_already_received).performClick();
		Activity inputCode = AppHost.settle();
		String code = MobileNumber.code("393331234567");
		// The server restarts and no longer knows the validation session.
		ReplacementServer.start().reset();

		((EditText) inputCode.findViewById(R.id.v_input_code).findViewById(R.id.et_input)).setText(code);
		AppHost.settle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		assertEquals(inputCode.getString(R.string.oauth_validation_session_expired), message.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();

		// Going back to the login screen, rather than staying on code entry, is what starting the
		// login again means here.
		assertEquals(ActivityProvisioningLogin.class, AppHost.settle().getClass());
		assertEquals(ProvisioningStatus.LOGIN, ProfileHandler.getInstance().getProvisioningStatus());
	}
}
