/*
 * Checks a mobile-number login: after the number is confirmed, a wrong SMS code shows the
 * wrong-PIN message, and the correct code then leads to the dashboard with mario provisioned.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningInputPhoneTest {
	@Test
	public void mobileLoginWithTheTypedCodeAfterAWrongOne() throws Throwable {
		Activity inputPhone = MobileNumber.openLogin();
		EditText number = inputPhone.findViewById(R.id.v_input_phone).findViewById(R.id.et_input);
		number.setText("3331234567");
		inputPhone.findViewById(R.id.v_goahead).performClick();
		// OK in the confirmation dialog sends the number, after which the number field must be
		// disabled.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(number.isEnabled());

		AppHost.settle().findViewById(R.id.tv_already_received).performClick();
		Activity inputCode = AppHost.settle();
		// The code sent for the number with its 39 prefix, which is the form the typed 3331234567
		// takes.
		String code = MobileNumber.code("393331234567");
		EditText pin = inputCode.findViewById(R.id.v_input_code).findViewById(R.id.et_input);
		// Any six digits other than the real code count as wrong: 000000, or 111111 when the real
		// code happens to be 000000.
		pin.setText(code.equals("000000") ? "111111" : "000000");
		// No button is tapped before settling, so the wrong-PIN dialog must come from the code
		// being checked as it is typed.
		AppHost.settle();
		assertEquals(inputCode.getString(R.string.provisioning_input_phone_wrong_pin),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

		pin.setText(code);
		inputCode.findViewById(R.id.v_goahead).performClick();
		LoginBrowser.goOnUntil(AppHost.settle(), ActivityDashboard.class);
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		assertEquals("mario", ProfileHandler.getInstance().getUser().getUsername());
	}
}
