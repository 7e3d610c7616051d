/*
 * A divert to a number that the server refuses must show the change-error toast and leave save
 * usable. A second, accepted number then disables save and stores a TO_NUMBER divert on the
 * landline in the profile.
 */
package it.rentaria.mtalk.activity;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.Divert;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityDivertRefusedTest {
	@Test
	public void divertTheServerRefusesLeavesSaveToTryAgain() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		row(dashboard, SMART, R.id.v_voicemail).performClick();
		Activity divert = AppHost.settle();
		View save = divert.findViewById(R.id.v_save);
		EditText number = divert.findViewById(R.id.v_to_number).findViewById(R.id.et_input);

		divert.findViewById(R.id.v_divert_type_number).performClick();
		// This number is expected to be refused: the next check is the settings_change_error
		// toast.
		number.setText("06 1234 5678");
		save.performClick();
		AppHost.settle();
		assertEquals(divert.getString(R.string.settings_change_error), ShadowToast.getTextOfLatestToast());
		// Save must be both clickable and enabled, so the user can try again without reopening the
		// screen.
		assertTrue(save.isClickable() && save.isEnabled());

		number.setText("347 111 2233");
		save.performClick();
		AppHost.settle();
		// A disabled save after the second attempt marks the change as accepted.
		assertFalse(save.isEnabled());
		// The profile's landline "5234567" must now hold a divert of type TO_NUMBER.
		assertEquals(Divert.Type.TO_NUMBER, ProfileHandler.getInstance().getUser().getLandlineByUri("5234567").getDivert().getType());
	}
}
