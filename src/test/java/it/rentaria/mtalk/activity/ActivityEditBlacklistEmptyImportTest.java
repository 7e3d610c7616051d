/*
 * With telephony present, the app as the default dialer and an empty blocked-numbers provider,
 * importing the phone's blocked numbers must not ask for the dialer role. It must report success
 * and leave the blacklist empty, with the empty view shown.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.rentaria.host.AppHost;
import it.rentaria.host.BlockedNumbersProvider;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.protocol.BlacklistHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditBlacklistEmptyImportTest {
	@Test
	public void importWithNothingBlockedOnThePhoneLeavesTheListEmpty() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		// Telephony and the default dialer are both set up front; the null check on started
		// activities below confirms that no role request follows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
		BlockedNumbersProvider.install();
		Activity dashboard = SettingsScreen.open();
		dashboard.findViewById(R.id.v_blacklist).performClick();
		Activity blacklist = AppHost.settle();

		blacklist.findViewById(R.id.iv_import).performClick();
		Dialogs.ok(false);

		// No activity is started for a result, so no role request was made.
		assertNull(shadowOf(blacklist).getNextStartedActivityForResult());
		// An import of zero numbers still reports the import-ok toast.
		assertEquals(blacklist.getString(R.string.blacklist_import_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(BlacklistHandler.getInstance().getBlacklist().isEmpty());
		assertEquals(View.VISIBLE, blacklist.findViewById(R.id.v_no_items).getVisibility());
	}
}
