package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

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

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadow.api.Shadow;

import it.rentaria.commons.widget.SwipeLayout;

/** The phone around the app: its dialer and browser, a finger's tap. */
public final class Phone {
	private Phone() {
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
			HttpURLConnection page = ServerSide.request("GET", url, null);
			if (cookie != null)
				page.setRequestProperty("Cookie", cookie);
			if (page.getResponseCode() / 100 != 3)
				return ServerSide.read(page);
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

	/** Swipes the list row open and taps its action. */
	public static void swipeAndTap(View row, int action) throws Exception {
		((SwipeLayout) row).open(true, SwipeLayout.DragEdge.Left);
		AppHost.settle();
		tap(row.findViewById(action));
		AppHost.settle();
	}
}
