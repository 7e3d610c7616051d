/*
 * Sets the voicemail row of a landline to divert to a mobile number and saves it. The result is
 * checked in three places: the profile's Divert, the settings row's sublabel, and the E.164
 * diversion number kept in UriPreferences.
 */
package it.rentaria.mtalk.activity;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static it.rentaria.mtalk.fragment.SettingsScreen.sublabel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.Divert;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityDivertTest {
	@Test
	public void divertToANumberIsSavedAndShownInSettings() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		row(dashboard, SMART, R.id.v_voicemail).performClick();
		Activity divert = AppHost.settle();

		divert.findViewById(R.id.v_divert_type_number).performClick();
		((EditText) divert.findViewById(R.id.v_to_number).findViewById(R.id.et_input)).setText("347 111 2233");
		divert.findViewById(R.id.v_save).performClick();
		AppHost.settle();
		// Save turns disabled once the change has gone through.
		assertFalse(divert.findViewById(R.id.v_save).isEnabled());

		divert.findViewById(R.id.iv_back).performClick();
		// Back must return to the same dashboard instance that opened the divert screen.
		assertEquals(dashboard, AppHost.settle());
		Divert stored = ProfileHandler.getInstance().getUser().getLandlineByUri("5234567").getDivert();
		assertEquals(Divert.Type.TO_NUMBER, stored.getType());
		// The typed "347 111 2233" must be stored as "+393471112233": +39 is prepended and the
		// spaces are dropped.
		assertEquals("+393471112233", stored.getToNumber());
		// The row's sublabel must switch to the divert-to-number text without reopening the
		// settings.
		assertEquals(dashboard.getString(R.string.settings_divert_number), sublabel(row(dashboard, SMART, R.id.v_voicemail)));
		// UriPreferences for the same uri must hold the same E.164 number as the profile.
		assertEquals("+393471112233", new UriPreferences("5234567").getDiversionNumberE164());
	}
}
