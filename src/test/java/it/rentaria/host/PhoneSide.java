package it.rentaria.host;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import it.rentaria.stubs.server.ReplacementServer;

/** The phone's side of the replacement server (/_test/..., see README), as the tests play it. */
public final class PhoneSide {
	private PhoneSide() {
	}

	/** The answer of /_test/{action}?{query}. */
	public static JSONObject ask(String action, String query) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + ReplacementServer.start().getPort() + "/_test/" + action + "?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The push tokens a call to the landline number reaches. */
	public static Set<String> pushTokensOf(String number) throws Exception {
		JSONArray tokens = ask("call", "from=390111111111&to=" + number).getJSONArray("tokens");
		Set<String> set = new HashSet<>();
		for (int i = 0; i < tokens.length(); i++)
			set.add(tokens.getString(i));
		return set;
	}
}
