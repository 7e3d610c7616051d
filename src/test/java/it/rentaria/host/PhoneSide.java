package it.rentaria.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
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

	/** The IN_CALL push data of a call the server places from the caller to the landline number. */
	public static Map<String, String> callPush(String from, String to) throws Exception {
		JSONObject data = ask("call", "from=" + from + "&to=" + to).getJSONObject("data");
		Map<String, String> push = new HashMap<>();
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			push.put(key, data.getString(key));
		}
		return push;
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
