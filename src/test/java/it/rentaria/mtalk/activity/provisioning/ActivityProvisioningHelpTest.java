/*
 * Checks that a support request sent from the help screen, reached from the login screen, shows
 * the result view and reaches the server as a single upload that contains the typed message.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningHelpTest {
	@Test
	public void supportReportReachesTheServer() throws Exception {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		login.findViewById(R.id.v_help).performClick();
		Activity help = AppHost.settle();
		assertEquals(ActivityProvisioningHelp.class, help.getClass());

		((EditText) help.findViewById(R.id.v_email).findViewById(R.id.et_input)).setText("mario@example.test");
		((EditText) help.findViewById(R.id.et_message)).setText("I can't log in");
		help.findViewById(R.id.v_send).performClick();
		AppHost.settle();

		assertTrue(help.findViewById(R.id.v_result).isShown());
		// PhoneSide is asked for uploads with an empty argument and replies with them under the
		// key uploads; exactly one is expected.
		JSONArray uploads = PhoneSide.ask("uploads", "").getJSONArray("uploads");
		assertEquals(1, uploads.length());
		assertTrue(uploads.getString(0).contains("I can't log in"));
	}
}
