package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.mtalk.bean.Cause;
import it.rentaria.pushservice.PushMessagingService;
import it.rentaria.stubs.server.ReplacementServer;

/**
 * The far party and the push channel: a call placed to a landline through the replacement server's
 * phone side, the operator's pings, and their pushes handed to the app's push service as Firebase
 * does, off the main thread.
 */
public final class Push {
	private Push() {
	}

	/** Places a call from the caller to the landline number; returns the IN_CALL push. */
	public static JSONObject call(String from, String to) throws Exception {
		return PhoneSide.ask("call", "from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + to);
	}

	/** The same through a SIP proxy that the phone can't reach. */
	public static JSONObject callThroughUnreachableProxy(String from, String to) throws Exception {
		return PhoneSide.ask("call", "from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + to + "&proxy_port=0");
	}

	/** The server's view of the call of the IN_CALL push: the phone's acknowledgement and the cause. */
	public static JSONObject state(JSONObject inCall) throws Exception {
		return PhoneSide.ask("call_state", "call_id=" + inCall.getJSONObject("data").getString("call_id"));
	}

	/** Ends the call of the IN_CALL push with the cause (Cause ordinal); returns the OFF_CALL push. */
	public static JSONObject callEnd(JSONObject inCall, int cause) throws Exception {
		return PhoneSide.ask("call_end", "call_id=" + inCall.getJSONObject("data").getString("call_id") + "&cause=" + cause);
	}

	/** A call from the number to the landline that no one answers: the operator's missed-call push reaches the app. */
	public static void missedCall(String from, String landline) throws Exception {
		deliver(callEnd(call(from, landline), Cause.UNANSWERED.ordinal()));
	}

	/** The operator's ping push: the app posts its diagnostics to the replacement server's path. */
	public static void ping(String path) throws Exception {
		receive(Map.of("event_id", "9", "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
				"action0", "mtalk://pingdevice?url=" + Uri.encode("http://127.0.0.1:" + ReplacementServer.start().getPort() + path)));
	}

	/** Delivers the push if it is for this phone's token; returns whether it was. */
	public static boolean deliver(JSONObject push) throws Exception {
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
				.getString("token", null);
		JSONArray tokens = push.getJSONArray("tokens");
		boolean forThisPhone = false;
		for (int i = 0; i < tokens.length(); i++)
			forThisPhone |= tokens.getString(i).equals(token);
		if (!forThisPhone)
			return false;
		receive(data(push));
		return true;
	}

	/** The push's data, as Firebase hands it to the app. */
	public static Map<String, String> data(JSONObject push) throws Exception {
		Map<String, String> data = new HashMap<>();
		JSONObject json = push.getJSONObject("data");
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, json.getString(key));
		}
		return data;
	}

	/**
	 * Hands the data to the app's push service as Firebase does, off the main thread, whatever the
	 * push's tokens; then runs what the service left for the main thread.
	 */
	public static void receive(Map<String, String> data) throws Exception {
		PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
		Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
		delivery.start();
		delivery.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
