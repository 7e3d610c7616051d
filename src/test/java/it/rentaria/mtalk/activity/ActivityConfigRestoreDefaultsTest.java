/*
 * Checks that advanced settings changed on the config screen are kept when the screen is left and
 * reopened, and that restoring the defaults puts them back. The test records each switch's
 * starting state in SWITCHES order and flips it. It also changes Bluetooth support, phonebook
 * integration and the vibration choice, then reopens the screen to see the changes kept before it
 * restores. The account count from AccountManager tracks phonebook integration: one account before
 * it is turned off, none after, and one again once the defaults are restored.
 */
package it.rentaria.mtalk.activity;

import static it.rentaria.mtalk.activity.ConfigScreen.isOn;
import static it.rentaria.mtalk.activity.ConfigScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.UserPreference;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.utils.MtalkUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfigRestoreDefaultsTest {
	/** The switch rows that restoring the defaults resets. */
	private static final int[] SWITCHES = {R.string.settings_app_behaviour_keep_screen_on, R.string.settings_app_behaviour_test_call_shortcut,
			R.string.settings_incoming_call_disable_dragging, R.string.settings_incoming_call_fullscreen_notification,
			R.string.settings_incoming_call_power_key_detection, R.string.settings_incoming_call_face_down_detection,
			R.string.settings_voip_use_system_name_servers, R.string.settings_voip_use_rfc2833, R.string.settings_mic_clock,
			R.string.settings_bluetooth_reinit_on_sco_changes, R.string.settings_support_use_detailed_log};

	@Test
	public void changedSettingsAreKeptUntilTheDefaultsAreRestored() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		// Blocking anonymous calls is turned on in the settings tab first, so the last check can
		// show that restoring the defaults also resets it.
		dashboard.findViewById(R.id.v_block_anonymous).performClick();
		dashboard.findViewById(R.id.v_advanced).performClick();
		Activity config = AppHost.settle();
		// defaults holds each switch's state before its tap, index for index with SWITCHES. The
		// later loops expect the inverse while the change is kept and the same value after the
		// restore.
		boolean[] defaults = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			defaults[i] = isOn(config, SWITCHES[i]);
			tap(config, SWITCHES[i]);
		}
		// Bluetooth support is not in SWITCHES; it gets its own check after the restore, where it
		// must read off.
		tap(config, R.string.settings_bluetooth_support);
		assertEquals(1, AccountManager.get(config).getAccounts().length);
		tap(config, R.string.settings_app_behaviour_phonebook_integration);
		assertEquals(0, AccountManager.get(config).getAccounts().length);
		tap(config, R.string.settings_incoming_call_use_vibration);
		// The option whose value is 2 is picked. The checks expect shouldVibrate to return false
		// under it, and the row's sublabel to equal prefDesc(2) after the screen is reopened.
		Dialogs.pick(Integer.class, vibration -> vibration == 2);
		assertFalse(MtalkUtils.shouldVibrate(config));

		// Back, then the advanced row again, so the kept values are read from a newly shown config
		// activity rather than from the one that was tapped.
		config.findViewById(R.id.iv_back).performClick();
		AppHost.settle().findViewById(R.id.v_advanced).performClick();
		config = AppHost.settle();
		// Each switch's label string is the failure message, so the switch that breaks is named.
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(config.getString(SWITCHES[i]), !defaults[i], isOn(config, SWITCHES[i]));
		assertFalse(isOn(config, R.string.settings_app_behaviour_phonebook_integration));
		assertEquals(UserPreference.prefDesc(2), ConfigScreen.sublabel(config, R.string.settings_incoming_call_use_vibration));

		tap(config, R.string.settings_support_restore_default);
		Dialogs.ok(false);
		// After the restore, each switch must match its recorded starting state. This is read on
		// the same config activity, without reopening it.
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(config.getString(SWITCHES[i]), defaults[i], isOn(config, SWITCHES[i]));
		assertFalse(isOn(config, R.string.settings_bluetooth_support));
		// Restoring the defaults brings the phonebook account back, so the count goes from zero to
		// one.
		assertEquals(1, AccountManager.get(config).getAccounts().length);
		assertTrue(MtalkUtils.shouldVibrate(config));
		config.findViewById(R.id.iv_back).performClick();
		assertFalse(SettingsScreen.isOn(AppHost.settle().findViewById(R.id.v_block_anonymous)));
	}
}
