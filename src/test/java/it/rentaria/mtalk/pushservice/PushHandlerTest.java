/*
 * Checks that a reachability change made while a push token upload is pending replaces that
 * upload. Leaving power-save mode queues the upload, then the main looper is stepped by hand until
 * the stored token is cleared. The change is made at that point, and afterwards only the number
 * left reachable keeps this phone's token.
 */
package it.rentaria.mtalk.pushservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;
import it.rentaria.mtalk.config.ApplicationConfig;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
	@Test
	public void landlinesAskedForWhileAnUploadIsPendingReplaceIt() throws Throwable {
		LoginBrowser.signInToDashboard("mario", "mario-pass");
		// The token is read now so the final checks can look for it on the server side.
		String token = PushHandler.getInstance().getToken();
		// Leaving power-save mode uploads the token again, for both landlines as the server has them.
		setPowerSaveMode(true);
		// Settling between the two changes lets the app handle the first broadcast on its own.
		AppHost.settle();
		setPowerSaveMode(false);
		// Steps one main-looper task at a time and stops as soon as the stored token is cleared,
		// the upload then being pending; settle would have run past that point.
		while (ApplicationConfig.getInstance().getPushToken() != null)
			shadowOf(Looper.getMainLooper()).runOneTask();

		// Meanwhile the user leaves only the first landline ringing on this phone.
		PushHandler.getInstance().changePushReachability(new HashSet<>(Set.of("5234567")), "toggleReachability", null);
		AppHost.settle();

		// Only the number kept reachable still lists the token, and the other lists none, so the
		// later change won over the pending upload.
		assertEquals(Set.of(token), PhoneSide.pushTokensOf("390612345678"));
		assertEquals(Set.of(), PhoneSide.pushTokensOf("390298765432"));
	}

	/**
	 * Flips the power-save state on Robolectric's PowerManager shadow and then broadcasts the
	 * change, since changing the shadow alone sends no event.
	 */
	private static void setPowerSaveMode(boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
	}
}
