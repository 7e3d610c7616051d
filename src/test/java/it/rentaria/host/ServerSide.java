package it.rentaria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.stubs.server.ReplacementServer;

/** For tests of the app's requests: what happens outside the app, and waiting for the answers. */
public final class ServerSide {
	private ServerSide() {
	}

	/** Signs in on the server's login form, as the login WebView does, and lets the app take the code. */
	public static void login(String username, String password) throws Throwable {
		// A browser sends the spaces of the login URL percent-encoded.
		String loginUrl = API.OAUTH_LOGIN_URL.getBaseURL().replace(" ", "%20");
		String location = send("POST", loginUrl, "username=" + username + "&password=" + password);
		LoginStatus[] status = new LoginStatus[1];
		LoginHandler.getInstance().getAccessTokenSafe(ServerSide.class, "login()", location.substring(location.indexOf("code=") + 5),
				(loginStatus, data) -> status[0] = loginStatus, null);
		await(() -> status[0] != null);
		assertEquals(LoginStatus.GRANT, status[0]);
	}

	/** Runs the main looper while the app's requests run in the background, until done. */
	public static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A request to the replacement server (a path of it, or a URL): the body, or a redirect's Location. */
	public static String send(String method, String url, String form) throws Exception {
		HttpURLConnection connection = request(method, url, form);
		String location = connection.getHeaderField("Location");
		return location != null ? location : read(connection);
	}

	/**
	 * The request, its form sent, redirects not followed. A '|' of the URL goes percent-encoded: the
	 * JDK's HttpServer refuses it in the request line, where a WebView sends it as it is.
	 */
	static HttpURLConnection request(String method, String url, String form) throws Exception {
		URL server = new URL("http://127.0.0.1:" + ReplacementServer.start().getPort());
		HttpURLConnection connection = (HttpURLConnection) new URL(server, url.replace("|", "%7C")).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
