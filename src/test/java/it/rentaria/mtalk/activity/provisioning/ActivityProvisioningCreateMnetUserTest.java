/*
 * Checks that on the new-account form, typing the start of a municipality shows a hint list, and
 * picking the first hint fills both the municipality and its postcode. The provisioning status
 * stored beforehand makes launch resume at that form.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.ProvisioningStatus;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningCreateMnetUserTest {
	@Test
	public void theMunicipalityHintsOfANewAccountFillThePostcode() throws Exception {
		// The status that the mobile validation of a new account stores.
		RuntimeEnvironment.getApplication().getSharedPreferences("MNET_TALK_PREFS", Context.MODE_PRIVATE).edit()
				.putInt("provisioning_status", ProvisioningStatus.CREATE_MNET_USER.ordinal()).commit();
		// Permissions are granted before launch, so the way to the form does not stop at a
		// permissions request.
		LoginBrowser.grantAllPermissions();
		Activity form = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningCreateMnetUser.class);

		EditText municipality = form.findViewById(R.id.v_municipality).findViewById(R.id.et_input);
		municipality.setText("Mil");
		AppHost.settle();
		ListView hints = form.findViewById(R.id.lv_hint);
		assertTrue(hints.isShown());
		// performItemClick needs the item's view, so one is built from the adapter for position 0,
		// and for "Mil" that first hint must be Milano with postcode 20121.
		hints.performItemClick(hints.getAdapter().getView(0, null, hints), 0, 0);

		assertEquals("Milano", municipality.getText().toString());
		assertEquals("20121", ((EditText) form.findViewById(R.id.v_postcode).findViewById(R.id.et_input)).getText().toString());
	}
}
