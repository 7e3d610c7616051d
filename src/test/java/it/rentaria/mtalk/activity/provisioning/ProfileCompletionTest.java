/*
 * Takes a password-signed-in user into the profile form, submits a tax code, and checks that the
 * next step signs the user out onto the entry screen with the suspended-free-number message. The
 * provisioning status is set directly and the form is started with the action name, in place of
 * running the mobile validation step. After the sign-out, the test logs in again on the server
 * side and refreshes the user, waiting on mRefreshed, to read back the tax code that was stored.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.ServerSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ProfileCompletionTest {
	/**
	 * Set by the refreshUser callback and null until that callback runs; await polls for it to
	 * become non-null.
	 */
	private Integer mRefreshed;

	@Test
	public void theCompletedProfileLeadsToTheLandlineStepWhichLogsOut() throws Throwable {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		Activity inputPhone = LoginBrowser.signIn(login, "paolo", "paolo-pass");
		// As the mobile validation step opens the profile form.
		ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.CREATE_MNET_USER);
		// The status set just before must match the step this form belongs to; the action string
		// asks the screen to skip its consistency check.
		inputPhone.startActivity(new Intent(inputPhone, ActivityProvisioningCreateMnetUser.class).setAction("ACTION_SKIP_CONSISTENCY_CHECK"));
		inputPhone.finish();
		Activity form = AppHost.settle();
		assertEquals(ActivityProvisioningCreateMnetUser.class, form.getClass());

		((EditText) form.findViewById(R.id.v_tax_code).findViewById(R.id.et_input)).setText("BNCPLA80A01F205C");
		form.findViewById(R.id.v_goahead).performClick();

		// The landline step signs the user out and the entry screen tells why.
		assertEquals(ActivityProvisioningEntryPoint.class, AppHost.settle().getClass());
		assertEquals(ProvisioningStatus.ENTRY_POINT, ProfileHandler.getInstance().getProvisioningStatus());
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		// The expected text goes through the same HTML formatting the app uses, and both sides are
		// turned into plain strings before comparing.
		assertEquals(CommonUtils.getHtmlFormattedText(R.string.free_number_suspended).toString(), message.getText().toString());
		// The app is signed out at this point, so a session is opened on the server side before
		// asking for the user again.
		ServerSide.login("paolo", "paolo-pass");
		ProfileHandler.getInstance().refreshUser(error -> mRefreshed = error);
		// await returns once the callback has stored its argument, whatever that value is; only
		// after that does getUser reflect the server's data.
		ServerSide.await(() -> mRefreshed != null);
		assertEquals("BNCPLA80A01F205C", ProfileHandler.getInstance().getUser().getMnetInfo().getTaxCode());
	}
}
