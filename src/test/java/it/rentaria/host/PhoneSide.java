package it.rentaria.host;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The phone's side of the replacement server (/_test/..., see README), as the tests play it. */
public final class PhoneSide {
	private PhoneSide() {
	}

	/** The answer of /_test/{action}?{query}. */
	public static JSONObject ask(String action, String query) throws Exception {
		return new JSONObject(ServerSide.send("POST", "/_test/" + action + "?" + query, null));
	}

	/** The first text (or e-mail) the server sent to the number (or address) since the last look. */
	public static String sms(String to) throws Exception {
		return ask("sms", "to=" + to).getJSONArray("messages").getString(0);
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
