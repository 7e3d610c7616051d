package it.rentaria.mtalk.protocol;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.commons.bean.Consent;
import it.rentaria.host.AppHost;
import it.rentaria.mtalk.utils.DeviceId;
import it.rentaria.stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataRestoreTest {
	@Test
	public void newInstallTakesThePersistentDataTheServerKeepsForThePhone() throws Throwable {
		// What an earlier install on this phone saved: external marketing denied.
		HttpURLConnection save = (HttpURLConnection) new URL("http://127.0.0.1:" + ReplacementServer.start().getPort()
				+ "/talk/api/v1/voip/save_persistent_data/" + DeviceId.getInstance().get()).openConnection();
		// Sending a body needs doOutput set before the output stream is opened.
		save.setDoOutput(true);
		save.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = save.getOutputStream()) {
			// The body is sent as UTF-8 JSON bytes, and the try block closes the stream before the
			// response is read.
			out.write("{\"MTALK_ANDROID_PRIVACY_POLICY_EXTERNAL_MARKETING\":2}".getBytes(StandardCharsets.UTF_8));
		}
		// The save must succeed before the app starts, or the launch would find nothing to
		// restore.
		assertEquals(200, save.getResponseCode());

		// The launch comes after the save, so the app's first contact with the server finds the
		// data.
		AppHost.launch();

		assertEquals(Consent.Value.DENIED, UserConsentsHandler.getInstance().getConsent(Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING));
	}
}
