/*
 * Checks that a caller ID chosen for the smart landline in Settings is stored in the user profile
 * and shown on that landline's row. The row is found by the landline's number through
 * SettingsScreen, and the CLI is picked from a dialog.
 */
package it.rentaria.mtalk.fragment;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static it.rentaria.mtalk.fragment.SettingsScreen.sublabel;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.CLI;
import it.rentaria.mtalk.protocol.ProfileHandler;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsCallerIdTest {
	@Test
	public void callerIdChosenForALandlineShowsInTheRefreshedProfile() throws Throwable {
		Activity dashboard = SettingsScreen.open();

		row(dashboard, SMART, R.id.v_cli).performClick();
		// Picks the caller ID whose E.164 number matches the one asserted below.
		Dialogs.pick(CLI.class, cli -> "+393331234567".equals(cli.getNumberE164()));

		assertEquals("+393331234567", ProfileHandler.getInstance().getUser().getLandlineByUri("5234567").getCLI().getNumberE164());
		// The row shows the national form, without the +39 country code.
		assertEquals("333 123 4567", sublabel(row(dashboard, SMART, R.id.v_cli)));
	}
}
