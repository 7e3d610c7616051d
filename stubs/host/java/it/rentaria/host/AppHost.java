package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import it.rentaria.stubs.server.ReplacementServer;

/**
 * The host's part under Robolectric, as Android plays it on a phone: Robolectric has already made
 * the application class that the manifest names; this resolves the launcher intent to its activity,
 * starts it, and then starts each activity and service of the app that the app asks for (and stops
 * the services it stops), running the main looper until the screen settles. The replacement server
 * runs in the same JVM.
 */
public final class AppHost {
	private static ActivityController<? extends Activity> sTop;
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static int sStartId;

	private AppHost() {
	}

	/** Starts the app from its launcher and returns the activity on screen once it settles. */
	public static Activity launch() throws Exception {
		ReplacementServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
		return settle();
	}

	/** Runs the main looper, starting each activity or service the app asks for, until 3 s pass with none. */
	public static Activity settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int quiet = 0; quiet < 30; quiet++) {
			// Services start and stop before anything else runs, as the system does it promptly.
			if (startServices())
				quiet = 0;
			// Background work (the app's requests to the server) runs in real time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && start(next))
				quiet = 0;
		}
		return sTop == null ? null : sTop.get();
	}

	/** Starts the app's activity that the intent resolves to; other apps' intents are left alone. */
	private static boolean start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
			return false;
		Class<? extends Activity> activityClass = Class.forName(
				info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name)
				.asSubclass(Activity.class);
		if (sTop != null && !sTop.get().isDestroyed()) {
			sTop.pause().stop();
			if (sTop.get().isFinishing())
				sTop.destroy();
		}
		sTop = Robolectric.buildActivity(activityClass, intent).setup();
		return true;
	}

	/** Starts and stops the services the app has asked for since, without running the looper. */
	public static boolean startServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean any = false;
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; any = true)
			startService(service);
		for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; any = true) {
			ServiceController<? extends Service> stopped = sServices.remove(service.getComponent().getClassName());
			if (stopped != null)
				stopped.destroy();
		}
		return any;
	}

	/**
	 * Creates the app's service the intent names if it isn't running, then hands it a started
	 * intent. Robolectric lists the intents bound to with the started ones: one with neither action
	 * nor extras is taken as a bind (each of the app's starts carries an action), which creates the
	 * service without a start.
	 */
	private static void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = sServices.get(name);
		if (service == null)
			sServices.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		if (intent.getAction() != null || intent.getExtras() != null)
			service.withIntent(intent).startCommand(0, ++sStartId);
	}
}
