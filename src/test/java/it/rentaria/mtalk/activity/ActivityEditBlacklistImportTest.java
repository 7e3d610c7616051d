/*
 * Puts three numbers in the phone's blocked list, then syncs the app's blacklist from it. The app
 * is not yet the default dialer, so the sync must ask the system for the dialer role. The test
 * plays the user granting it and feeds the result back. Afterwards two numbers are imported, the
 * list shows two rows, and the app's dial handler no longer resolves.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telecom.TelecomManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;

import it.rentaria.host.AppHost;
import it.rentaria.host.BlockedNumbersProvider;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.protocol.BlacklistHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditBlacklistImportTest {
	@Test
	public void phonesBlockedNumbersImportedOnceTheAppIsTheDefaultDialer() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		BlockedNumbersProvider.install();
		// "12" is the short entry; only the two full numbers are expected to end up in the
		// blacklist.
		for (String number : new String[] {"+39 347 555 0001", "02 1234 5678", "12"})
			app.getContentResolver().insert(BlockedNumbers.CONTENT_URI, blocked(number));
		Activity dashboard = SettingsScreen.open();
		dashboard.findViewById(R.id.v_blacklist).performClick();
		Activity blacklist = AppHost.settle();
		Intent dial = new Intent(Intent.ACTION_DIAL).setPackage(app.getPackageName());
		// Before the sync, an ACTION_DIAL intent limited to this package resolves to nothing.
		assertNull(app.getPackageManager().resolveActivity(dial, 0));

		blacklist.findViewById(R.id.v_sync).performClick();
		Dialogs.ok(true);
		// The role request is started for a result, so the grant comes back to this blacklist
		// activity.
		Intent request = shadowOf(blacklist).getNextStartedActivityForResult().intent;
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
		assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
		// While the role is being asked for, the dial intent resolves to an entry whose target
		// activity is ActivityDefaultDialer.
		assertEquals(ActivityDefaultDialer.class.getName(), app.getPackageManager().resolveActivity(dial, 0).activityInfo.targetActivity);

		// The system's role dialog: the user makes the app the phone's dialer.
		ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.getPackageName(), Process.myUserHandle());
		shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
		// The role result is delivered with RESULT_OK and no data intent.
		shadowOf(blacklist).receiveResult(request, Activity.RESULT_OK, null);
		AppHost.settle();

		assertEquals(blacklist.getString(R.string.blacklist_import_ok), ShadowToast.getTextOfLatestToast());
		// Two of the three entries are kept, and both are stored in E.164 form: "02 1234 5678"
		// becomes "+390212345678".
		assertEquals(2, BlacklistHandler.getInstance().getBlacklist().size());
		assertTrue(BlacklistHandler.getInstance().isBlocked("+393475550001") && BlacklistHandler.getInstance().isBlocked("+390212345678"));
		// The list adapter must show one row per imported number.
		assertEquals(2, ((ListView) blacklist.findViewById(R.id.lv_blacklist)).getAdapter().getCount());
		// Once the import is done, the dial intent resolves to nothing again.
		assertNull(app.getPackageManager().resolveActivity(dial, 0));
	}

	/**
	 * blocked builds a row holding only the original-number column, in the form typed on the
	 * phone.
	 */
	private static ContentValues blocked(String number) {
		ContentValues values = new ContentValues();
		values.put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
		return values;
	}
}
