package it.rentaria.mtalk.fragment;

import static it.rentaria.mtalk.fragment.SettingsScreen.SMART;
import static it.rentaria.mtalk.fragment.SettingsScreen.isOn;
import static it.rentaria.mtalk.fragment.SettingsScreen.row;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.mtalk.R;
import it.rentaria.pushservice.PushMessagingHandler;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsReachabilityTest {
	@Test
	public void landlineMadeUnreachableAndReachableAgainOnThisPhone() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		String token = PushMessagingHandler.getInstance().getToken();
		assertTrue(ringsOn("390612345678", token));

		row(dashboard, SMART, R.id.v_reachable).performClick();
		AppHost.settle();
		assertFalse(isOn(row(dashboard, SMART, R.id.v_reachable)));
		assertFalse(ringsOn("390612345678", token));
		assertTrue(ringsOn("390298765432", token));

		row(dashboard, SMART, R.id.v_reachable).performClick();
		AppHost.settle();
		assertTrue(isOn(row(dashboard, SMART, R.id.v_reachable)));
		assertTrue(ringsOn("390612345678", token));
	}

	/** Whether a call to the number would be pushed to the token, as the server answers the phone's side. */
	private static boolean ringsOn(String number, String token) throws Exception {
		HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + ReplacementServer.start().getPort()
				+ "/_test/call?from=393471112233&to=" + number).openConnection();
		call.setRequestMethod("POST");
		try (InputStream in = call.getInputStream()) {
			JSONArray tokens = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("tokens");
			for (int i = 0; i < tokens.length(); i++)
				if (tokens.getString(i).equals(token))
					return true;
			return false;
		}
	}
}
