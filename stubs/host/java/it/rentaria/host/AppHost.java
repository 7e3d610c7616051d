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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import it.rentaria.commons.compatibility.os.AsyncTask;
import it.rentaria.stubs.server.ReplacementServer;

/**
 * The host's part under Robolectric, as Android plays it on a phone: Robolectric has already made
 * the application class that the manifest names; this resolves the launcher intent to its activity,
 * starts it, and then starts each activity of the app that the app asks for (one that finishes
 * hands its result to the one below) and runs the services it starts, running the main looper until
 * the screen settles. The replacement server runs in the same JVM.
 */
public final class AppHost {
	/** The app's activities, top first, each with the intent and request code it was started with. */
	private static final Deque<Started> sTask = new ArrayDeque<>();
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	/** The intents the app started for other apps (browser, dialer, share sheet...), oldest first. */
	private static final Deque<Intent> sOtherApps = new ArrayDeque<>();
	/** The display's frame that drawFrame draws into, kept from one frame to the next. */
	private static Bitmap sFrame;

	private static final class Started {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private AppHost() {
	}

	/** Starts the app from its launcher and returns the activity on screen once it settles. */
	public static Activity launch() throws Exception {
		ReplacementServer.start();
		sOtherApps.clear();
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's content providers, which Android starts with the process.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
		return settle();
	}

	/** Opens the app from another app (a link, the dialer, the contacts app) with the intent, and settles. */
	public static Activity open(Intent intent) throws Exception {
		if (!start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
			throw new IllegalArgumentException("No activity of the app for " + intent);
		return settle();
	}

	/**
	 * Runs the main looper, starting each activity the app asks for, until 3 s pass with none. While
	 * the app's background tasks run (its requests to the server, in real time) the clock waits for
	 * them, 10 s at the most.
	 */
	public static Activity settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int waits = 0;
		for (int quiet = 0; quiet < 30; quiet++) {
			Thread.sleep(20);
			if (background.getActiveCount() > 0 && waits++ < 500) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet--;
				continue;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startServices();
			drawFrame();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && !start(next)) {
				sOtherApps.add(next);
				next = null;
			}
			if (next != null || finishTop())
				quiet = 0;
		}
		return sTask.isEmpty() ? null : sTask.peek().controller.get();
	}

	/**
	 * Creates a service on its first start, hands it each start command, destroys it on a stop: for
	 * the starts and stops asked for so far (those the services' own work asks for wait for the next
	 * call). Robolectric lists the intents bound to with the started ones: one with neither action
	 * nor extras is taken as a bind (each of the app's starts carries an action), which creates the
	 * service without a start command.
	 */
	public static void startServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			started.add(intent);
		for (Intent intent : started) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = sServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				sServices.put(name, service);
			}
			if (intent.getAction() != null || intent.getExtras() != null)
				service.withIntent(intent).startCommand(0, 1);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
	}

	/** Draws the top activity's window as the phone's display does each frame: scrolls and slides go on. */
	private static void drawFrame() {
		if (sTask.isEmpty() || sTask.peek().controller.get().isFinishing())
			return;
		View decor = sTask.peek().controller.get().getWindow().getDecorView();
		if (decor.getWidth() <= 0 || decor.getHeight() <= 0)
			return;
		if (sFrame == null || sFrame.getWidth() != decor.getWidth() || sFrame.getHeight() != decor.getHeight())
			sFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(sFrame));
	}

	/** The oldest intent that the app started for another app and that no one has taken yet, or null. */
	public static Intent nextOtherApp() {
		return sOtherApps.poll();
	}

	/**
	 * The user comes back from the other app that the intent opened (null: any other app): the top
	 * activity, stopped meanwhile, starts again with the result code if it asked for one.
	 */
	public static Activity returnFromOtherApp(Intent opened, int resultCode) throws Exception {
		ActivityController<? extends Activity> top = sTask.peek().controller;
		top.pause().stop().restart();
		if (opened != null)
			shadowOf(top.get()).receiveResult(opened, resultCode, null);
		top.resume();
		return settle();
	}

	/** Finishes the app's activities of the task, as an activity's finishAffinity does. */
	static void finishTask() {
		for (Started started : sTask)
			started.controller.get().finish();
	}

	/** Once the top activity finishes, resumes the one below it and hands it the result it asked for. */
	private static boolean finishTop() {
		if (sTask.isEmpty() || !sTask.peek().controller.get().isFinishing())
			return false;
		Started done = sTask.pop();
		done.controller.pause();
		if (!sTask.isEmpty()) {
			ActivityController<? extends Activity> below = sTask.peek().controller.restart();
			if (done.requestCode >= 0)
				shadowOf(below.get()).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(),
						shadowOf(done.controller.get()).getResultIntent());
			below.resume();
		}
		done.controller.stop().destroy();
		return true;
	}

	/**
	 * Starts the app's activity that the intent resolves to (a single-top one already on top gets
	 * the intent instead); other apps' intents are left alone.
	 */
	private static boolean start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
			return false;
		Class<? extends Activity> activityClass = Class.forName(
				info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name)
				.asSubclass(Activity.class);
		ShadowActivity.IntentForResult forResult;
		do
			forResult = shadowOf(app).getNextStartedActivityForResult();
		while (forResult != null && forResult.intent != intent);
		boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		if (!clearTask && !sTask.isEmpty() && sTask.peek().controller.get().getClass() == activityClass && !sTask.peek().controller.get().isFinishing()
				&& (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
			sTask.peek().controller.newIntent(intent);
			return true;
		}
		if (!sTask.isEmpty() && !sTask.peek().controller.get().isDestroyed())
			sTask.peek().controller.pause().stop();
		for (Iterator<Started> below = sTask.iterator(); below.hasNext();) {
			ActivityController<? extends Activity> controller = below.next().controller;
			if (clearTask || controller.get().isFinishing()) {
				controller.destroy();
				below.remove();
			}
		}
		sTask.push(new Started(Robolectric.buildActivity(activityClass, intent).setup(), intent, forResult == null ? -1 : forResult.requestCode));
		return true;
	}
}
