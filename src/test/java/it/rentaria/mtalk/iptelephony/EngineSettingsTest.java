/*
 * Checks that audio and VoIP settings chosen in the config screen end up in the engine parameters
 * built for the next call. A DNS server is faked on the active network, then each setting row is
 * tapped or answered through a dialog. Incoming-call parameters are then built from a pushed call,
 * and their private fields are read by reflection and compared with the choices made.
 */
package it.rentaria.mtalk.iptelephony;

import static it.rentaria.mtalk.activity.ConfigScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.Dialogs;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ConfigScreen;
import it.rentaria.mtalk.bean.PushEvent;

/** The audio and VoIP rows of ActivityConfig, as the engine reads them (by field name) when a call starts. */
@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {
	@Test
	public void audioAndVoipSettingsReachTheEngineOfTheNextCall() throws Throwable {
		Activity config = ConfigScreen.open();
		ConnectivityManager connectivity = (ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.addDnsServer(InetAddress.getByName("192.0.2.53"));
		// Gives the active network one DNS server, so that the system-name-server setting has an
		// address to pick up.
		shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);

		// Each of these taps flips a switch once, so the expected values below are the opposites
		// of the defaults.
		tap(config, R.string.settings_voip_use_system_name_servers);
		tap(config, R.string.settings_voip_use_rfc2833);
		tap(config, R.string.settings_mic_volume);
		Dialogs.radio(3); // fixed gain
		tap(config, R.string.settings_mic_ns);
		Dialogs.radio(1); // on
		tap(config, R.string.settings_mic_aec);
		// The AEC choice is picked by its value, and the same -1 is expected back in
		// mSamplerApAec.
		Dialogs.pick(Integer.class, aec -> aec == -1);
		tap(config, R.string.settings_mic_clock);
		tap(config, R.string.settings_speaker_volume);
		Dialogs.radio(1); // adaptive
		tap(config, R.string.settings_obfuscation_policy);
		Dialogs.pick(Integer.class, policy -> policy == 1);
		// The expected log level of 5 follows this switch.
		tap(config, R.string.settings_support_use_detailed_log);

		// The parameters are built without placing a call, so settings are checked as they would
		// be read when a call starts.
		EngineCallParamsBase call = pushedCall();
		assertEquals(false, getField(call, "mRFC2833"));
		assertEquals(true, getField(call, "mObfuscation"));
		EngineInitParams init = call.getEngineInitParams();
		assertEquals(5, (int) getField(init, "mLogLevel"));
		// The stored values are the engine's own encodings: for example, the fixed-gain choice at
		// radio position 3 reads back as -3.
		assertEquals(-3, (int) getField(init, "mSamplerApAgc"));
		assertEquals(0, (int) getField(init, "mSamplerApNs"));
		assertEquals(-1, (int) getField(init, "mSamplerApAec"));
		assertEquals(true, getField(init, "mSamplerClock"));
		assertEquals(6, (int) getField(init, "mPlayerApAgc"));
		// A new EngineInitParams(true) is expected to take its first IPv4 name server from the
		// network's DNS server set above.
		assertEquals("192.0.2.53", getField(new EngineInitParams(true), "mNameServer1_IPv4"));
	}

	/** The engine's parameters for a call that the server pushes to the smart landline. */
	private static EngineCallParamsBase pushedCall() throws Throwable {
		// Wraps the push data for a call to the smart landline in a PushEvent and builds
		// incoming-call parameters from it.
		return new EngineIncomingCallParams(new PushEvent(Push.data(Push.call("393471112233", "390612345678"))));
	}
}
