/*
 * Sets a label, a ringtone and an incoming-network filter for one landline on the customize
 * screen. It then reads all three back through a new UriPreferences for the same uri, so they must
 * be stored and not only shown. The ringtone goes through the system picker, whose result the test
 * feeds back by hand.
 */
package it.rentaria.mtalk.activity;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static it.rentaria.mtalk.fragment.SettingsScreen.sublabel;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.NetworkFilter;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.fragment.SettingsScreen;

@RunWith(RobolectricTestRunner.class)
public class ActivityCustomizeTest {
	@Test
	public void labelRingtoneAndNetworkFilterOfALandlineAreKept() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		row(dashboard, SMART, R.id.v_customize).performClick();
		Activity customize = AppHost.settle();

		((EditText) customize.findViewById(R.id.v_uri_label).findViewById(R.id.et_input)).setText("Office");

		customize.findViewById(R.id.v_ringtone_selection).performClick();
		// The picker is started for a result, so its intent is taken from the shadow's next
		// started-for-result entry.
		Intent picker = shadowOf(customize).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/12");
		// receiveResult hands the picked URI to the activity as if the user had chosen it in the
		// picker.
		shadowOf(customize).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

		customize.findViewById(R.id.v_receive_on).performClick();
		Dialogs.pick(NetworkFilter.class, filter -> filter == NetworkFilter.WIFI_ONLY);
		// The row's sublabel must show the chosen filter's label right after the dialog closes.
		assertEquals(NetworkFilter.WIFI_ONLY.getLabel(), sublabel(customize.findViewById(R.id.v_receive_on)));

		// A new UriPreferences for "5234567" reads what was stored. The label typed into the field
		// must be saved even though no save control is tapped.
		UriPreferences stored = new UriPreferences("5234567");
		assertEquals("Office", stored.getLabel());
		assertEquals(picked, stored.getRingtone());
		assertEquals(NetworkFilter.WIFI_ONLY, stored.getNetworkFilter());
	}
}
