package it.rentaria.mtalk.activity.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;

/** The user's part on the mobile-number screen and the phone's SMS inbox, for the SMS tests. */
final class MobileNumber {
	private MobileNumber() {
	}

	/**
	 * From a new install to the mobile-number screen in login mode, which launchNextActivity opens
	 * in place of the login page below API 27 (the tests run on 35).
	 */
	static Activity openLogin() throws Exception {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		login.startActivity(new Intent(login, ActivityProvisioningInputPhone.class)
				.putExtra(ActivityProvisioningInputPhone.INTENT_EXTRA_LOGIN_MODE, true));
		login.finish();
		return AppHost.settle();
	}

	/** Types the national number, taps go ahead and confirms it; returns the screen that settles. */
	static Activity enter(Activity inputPhone, String number) throws Exception {
		((EditText) inputPhone.findViewById(R.id.v_input_phone).findViewById(R.id.et_input)).setText(number);
		inputPhone.findViewById(R.id.v_goahead).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		return AppHost.settle();
	}

	/** The code in the last text the phone received at the number. */
	static String code(String number) throws Exception {
		return PhoneSide.sms(number).replaceAll("(?s).*code is (\\d+).*", "$1");
	}
}
