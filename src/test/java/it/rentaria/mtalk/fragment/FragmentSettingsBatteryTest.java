/*
 * Checks the battery-optimisation row in Settings. Tapping it starts the system request for this
 * package. Once the shadow PowerManager reports the exemption and the result comes back, the row
 * is hidden.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsBatteryTest {
	@Test
	public void batteryOptimisationShortcutAsksTheSystemAndHidesOnceAllowed() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		View row = dashboard.findViewById(R.id.v_battery_optimization);
		assertEquals(View.VISIBLE, row.getVisibility());

		row.performClick();
		// The tap must start an activity for a result, and this reads that intent from the shadow.
		Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		// The request targets this app through a package: data URI.
		assertEquals("package:" + dashboard.getPackageName(), request.getDataString());

		// The system's dialog: the user allows it.
		shadowOf((PowerManager) dashboard.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(dashboard.getPackageName(), true);
		// The exemption is set before the result is delivered, so anything the screen checks when
		// the result arrives already reads as allowed.
		shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(View.GONE, row.getVisibility());
	}
}
