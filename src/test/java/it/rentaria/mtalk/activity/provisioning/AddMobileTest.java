/*
 * Signs a user in with a password; this user has no landline, so the flow goes to the phone input
 * screen. There, a number already in use is refused with a dialog, and a second, new number is
 * validated with the code taken from its SMS. LoginBrowser handles the sign-in and MobileNumber
 * handles number entry and code extraction. ProfileHandler ends up holding the validated number in
 * E.164 form.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
public class AddMobileTest {
	@Test
	public void aUserWithoutLandlineAddsAMobileAfterOneAlreadyPresent() throws Throwable {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		Activity inputPhone = LoginBrowser.signIn(login, "paolo", "paolo-pass");
		assertEquals(ActivityProvisioningInputPhone.class, inputPhone.getClass());

		// assertSame shows the screen did not change: the first number is refused, and the dialog
		// message says it already exists.
		assertSame(inputPhone, MobileNumber.enter(inputPhone, "3331234567"));
		assertEquals(inputPhone.getString(R.string.provisioning_input_phone_exists),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

		// Tapping tv_already_received leads to the manual code screen. The code is then read from
		// the last SMS sent to the second number, prefixed with 39.
		MobileNumber.enter(inputPhone, "3339876543").findViewById(R.id.tv_already_received).performClick();
		Activity inputCode = AppHost.settle();
		((EditText) inputCode.findViewById(R.id.v_input_code).findViewById(R.id.et_input)).setText(MobileNumber.code("393339876543"));

		LoginBrowser.goOnUntil(AppHost.settle(), ActivityDashboard.class);
		assertEquals(ProvisioningStatus.PROVISIONED, ProfileHandler.getInstance().getProvisioningStatus());
		// Validated numbers are stored in E.164, so 3339876543 entered in national form comes back
		// as +393339876543.
		assertEquals("+393339876543", ProfileHandler.getInstance().getUser().getValidatedMobilesE164().get(0));
	}
}
