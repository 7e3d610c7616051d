/*
 * Sets four app-behaviour options on the config screen, closes the app and launches it again. It
 * then checks that each option shapes the new dashboard: the contacts tab opens first, the
 * test-call shortcut is hidden, the call-as line shows the chosen landline, and pressing a key
 * plays no tone. The options are checked only after a fresh launch, so they must outlast the
 * activity that set them.
 */
package it.rentaria.mtalk.activity;

import static it.rentaria.mtalk.activity.ConfigScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.fragment.FragmentCall;
import it.rentaria.mtalk.fragment.FragmentContacts;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfigTest {
	@Test
	public void appBehaviourSettingsShapeTheDashboardOnTheNextStart() throws Throwable {
		Activity config = ConfigScreen.open();
		tap(config, R.string.settings_app_behaviour_keypad_tones_policy);
		// Keypad tone policy 2 is the choice under which the key press at the end must play no
		// tone.
		Dialogs.pick(Integer.class, policy -> policy == 2);
		tap(config, R.string.settings_app_behaviour_test_call_shortcut);
		tap(config, R.string.settings_app_behaviour_home_tab);
		Dialogs.pick(DashboardFragment.class, tab -> tab == DashboardFragment.Contacts);
		tap(config, R.string.call_as_title);
		// The landline is picked by its uri "5234567"; the call tab later shows it as "06 1234
		// 5678".
		Dialogs.pick(MtalkInfo.class, landline -> landline.getUri().equals("5234567"));

		config.findViewById(R.id.iv_back).performClick();
		// Back from the settings screen, then back on the dashboard, so that AppHost.launch starts
		// a fresh dashboard.
		AppHost.settle().onBackPressed();
		ActivityDashboard dashboard = (ActivityDashboard) AppHost.launch();
		assertTrue(dashboard.getVisibleFragment() instanceof FragmentContacts);

		dashboard.findViewById(R.id.tab_call).performClick();
		AppHost.settle();
		assertTrue(dashboard.getVisibleFragment() instanceof FragmentCall);
		// The shortcut switch was tapped once from its starting state, and after the relaunch the
		// shortcut view must be gone.
		assertEquals(View.GONE, dashboard.findViewById(R.id.v_test_call).getVisibility());
		assertEquals("06 1234 5678", ((TextView) dashboard.findViewById(R.id.tv_call_as)).getText().toString());
		dashboard.findViewById(R.id.v_keyboard_button).performClick();
		dashboard.findViewById(R.id.v_key_five).performClick();
		// ShadowToneGenerator records every tone played; none after pressing five confirms the
		// tone policy.
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
	}
}
