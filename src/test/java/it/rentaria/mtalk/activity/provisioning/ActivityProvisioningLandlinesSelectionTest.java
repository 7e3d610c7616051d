/*
 * Checks that on the landline selection reached by password login, tapping the second landline row
 * leaves only the first one ringing on this phone. A landline rings on a phone when the server
 * holds that phone's push token for it.
 */
package it.rentaria.mtalk.activity.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityProvisioningLandlinesSelectionTest {
	@Test
	public void onlyTheLandlinesLeftOnRingOnThisPhone() throws Throwable {
		LoginBrowser.grantAllPermissions();
		Activity login = LoginBrowser.goOnUntil(AppHost.launch(), ActivityProvisioningLogin.class);
		Activity selection = LoginBrowser.goOnUntil(LoginBrowser.signIn(login, "mario", "mario-pass"),
				ActivityProvisioningLandlinesSelection.class);

		((ViewGroup) selection.findViewById(R.id.v_landlines_container)).getChildAt(1).performClick();
		// The row at index 1 was tapped above; the expected counts, 1 for the first landline and 0
		// for the second, show that the tap turned the second off.
		selection.findViewById(R.id.v_goahead).performClick();

		assertEquals(ActivityDashboard.class, AppHost.settle().getClass());
		List<MtalkInfo> landlines = ProfileHandler.getInstance().getUser().getLandlines();
		assertEquals(1, phonesRinging(landlines.get(0)));
		assertEquals(0, phonesRinging(landlines.get(1)));
	}

	/**
	 * Counts the push tokens the server side holds for the landline's primary number, one per
	 * phone that rings.
	 */
	private static int phonesRinging(MtalkInfo landline) throws Exception {
		return PhoneSide.pushTokensOf(landline.getPrimaryLandline().getNumber()).size();
	}
}
