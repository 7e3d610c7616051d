/*
 * With notifications turned off, signing in as luigi must send a reminder to confirm the e-mail
 * address. The dashboard must also offer, through a dialog, to open the app's notification
 * settings.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneSide;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardTest {
	@Test
	public void openingTheDashboardRemindsToConfirmTheEmailAndOffersTheNotificationSettings() throws Throwable {
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Notifications are disabled before sign-in, so that the dashboard has something to offer.
		shadowOf(notifications).setNotificationsEnabled(false);

		LoginBrowser.signInToDashboard("luigi", "luigi-pass");

		String mail = PhoneSide.sms("luigi@example.test");
		// The message is passed as the failure text, so a wrong body is shown in full.
		assertTrue(mail, mail.contains("Confirm your e-mail address"));
		Dialogs.ok(false);
		Intent settings = AppHost.nextOtherApp();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		// The settings intent must name this package in EXTRA_APP_PACKAGE so that the page opens
		// for this app.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}
}
