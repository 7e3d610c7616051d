package it.rentaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import it.rentaria.stubs.server.ReplacementServer;

/**
 * The host's part under Robolectric, as Android plays it on a phone: Robolectric has already made
 * the application class that the manifest names; this resolves the launcher intent to its activity,
 * starts it, and then starts each activity and service of the app that the app asks for, running
 * the main looper until the screen settles. The replacement server runs in the same JVM.
 */
public final class AppHost {
	/** The app's activities, the one on screen first. */
	private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

	private AppHost() {
	}

	/** Starts the app from its launcher and returns the activity on screen once it settles. */
	public static Activity launch() throws Exception {
		ReplacementServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's content providers, which Android starts with the process.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
		return settle();
	}

	/**
	 * Runs the main looper, starting each activity and service the app asks for (and stopping the
	 * services it stops, and bringing back the activity a finished one uncovers), until 3 s pass
	 * with no activity started or finished.
	 */
	public static Activity settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int quiet = 0; quiet < 30; quiet++) {
			// Background work (the app's requests to the server) runs in real time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runServices(app);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null ? start(next) : back())
				quiet = 0;
		}
		return sStack.isEmpty() ? null : sStack.peek().get();
	}

	/** Creates a service on its first start, hands it each start command, destroys it on a stop. */
	private static void runServices(Application app) throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = sServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				sServices.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
	}

	/**
	 * Starts the app's activity that the intent resolves to, over the one on top (or hands the
	 * intent to the top one when it is single-top); other apps' intents are left alone.
	 */
	private static boolean start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
			return false;
		Class<? extends Activity> activityClass = Class.forName(
				info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name)
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> top = sStack.peek();
		if (top != null && top.get().getClass() == activityClass && !top.get().isFinishing()
				&& (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
			top.newIntent(intent);
			return true;
		}
		if (top != null) {
			top.pause().stop();
			if (top.get().isFinishing())
				sStack.pop().destroy();
		}
		sStack.push(Robolectric.buildActivity(activityClass, intent).setup());
		return true;
	}

	/** Destroys the activities that finished; the one uncovered on top comes back to the front. */
	private static boolean back() {
		ActivityController<? extends Activity> top = sStack.peek();
		if (top == null || !top.get().isFinishing())
			return false;
		top.pause().stop();
		for (Iterator<ActivityController<? extends Activity>> i = sStack.iterator(); i.hasNext();) {
			ActivityController<? extends Activity> activity = i.next();
			if (activity.get().isFinishing()) {
				activity.destroy();
				i.remove();
			}
		}
		if (sStack.peek() != null)
			sStack.peek().restart().resume();
		return true;
	}
}
