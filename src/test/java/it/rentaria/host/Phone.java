package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadow.api.Shadow;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.pushservice.PushMessagingService;
import it.rentaria.stubs.server.ReplacementServer;

/** The phone around the app: calls that reach it by push, its dialer and browser, a finger's tap. */
public final class Phone {
	private Phone() {
	}

	/** A call from the number to the landline that no one answers: the app gets the operator's missed-call push. */
	public static void missedCall(String from, String landline) throws Exception {
		JSONObject call = server("/_test/call?from=" + from + "&to=" + landline).getJSONObject("data");
		JSONObject end = server("/_test/call_end?call_id=" + call.getString("call_id") + "&cause=5").getJSONObject("data");
		Map<String, String> data = new HashMap<>();
		for (Iterator<String> keys = end.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, end.getString(key));
		}
		Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** Posts to the replacement server's /_test/ endpoint and returns its answer. */
	public static JSONObject server(String pathAndQuery) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ReplacementServer.start().getPort()
				+ pathAndQuery).openConnection();
		connection.setRequestMethod("POST");
		return new JSONObject(read(connection));
	}

	/** A GSM line and the system dialer, which takes ACTION_CALL for tel: numbers. */
	public static void installDialer() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager telephony = Shadow.extract(app.getSystemService(TelephonyManager.class));
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		PackageInfo dialer = new PackageInfo();
		dialer.packageName = "com.android.server.telecom";
		dialer.applicationInfo = new ApplicationInfo();
		dialer.applicationInfo.packageName = dialer.packageName;
		dialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app.getPackageManager()).installPackage(dialer);
		ComponentName component = new ComponentName(dialer.packageName, "com.android.server.telecom.CallActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("tel");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * Opens the page of a browser intent as the phone's browser would, following the single
	 * sign-on's redirect with its cookie, and returns the page.
	 */
	public static String browse(Intent intent) throws Exception {
		String url = intent.getDataString(), cookie = null;
		while (true) {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setInstanceFollowRedirects(false);
			if (cookie != null)
				page.setRequestProperty("Cookie", cookie);
			if (page.getResponseCode() / 100 != 3)
				return read(page);
			if (page.getHeaderField("Set-Cookie") != null)
				cookie = page.getHeaderField("Set-Cookie").split(";")[0];
			url = new URL(new URL(url), page.getHeaderField("Location")).toString();
		}
	}

	/** A finger's tap on the middle of the view, dispatched from its window as a real one. */
	public static void tap(View view) {
		press(view, 0);
	}

	/** A finger held on the middle of the view past the long-press time. */
	public static void longPress(View view) {
		press(view, ViewConfiguration.getLongPressTimeout() + 100);
	}

	private static void press(View view, long heldMs) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			if (action == MotionEvent.ACTION_UP)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMs));
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the landline in the "call as" list of the dialog on screen. */
	public static void chooseLine(String uri) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = dialog.findViewById(R.id.lv_options);
		ListAdapter adapter = options.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++)
			if (adapter.getItem(position) instanceof MtalkInfo && uri.equals(((MtalkInfo) adapter.getItem(position)).getUri()))
				shadowOf(options).performItemClick(position);
	}

	private static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
