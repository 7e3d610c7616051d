/*
 * Adds two numbers to the blacklist with two different add controls, deletes one by tapping its
 * row, and clears the rest with the delete control. It checks BlacklistHandler and the empty view
 * after each step.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.fragment.SettingsScreen;
import it.rentaria.mtalk.protocol.BlacklistHandler;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditBlacklistTest {
	@Test
	public void numbersAddedDeletedAndCleared() throws Throwable {
		Activity dashboard = SettingsScreen.open();
		dashboard.findViewById(R.id.v_blacklist).performClick();
		Activity blacklist = AppHost.settle();
		BlacklistHandler handler = BlacklistHandler.getInstance();

		// Two add controls are used: v_add for the first number and iv_add for the second.
		blacklist.findViewById(R.id.v_add).performClick();
		Dialogs.type("347 111 2233");
		blacklist.findViewById(R.id.iv_add).performClick();
		Dialogs.type("02 1234 5678");
		// Both entries are looked up in E.164 form with the +39 prefix.
		assertTrue(handler.isBlocked("+393471112233") && handler.isBlocked("+390212345678"));
		assertEquals(View.GONE, blacklist.findViewById(R.id.v_no_items).getVisibility());

		// The row is found by the text it shows, which keeps the typed form "347 111 2233" rather
		// than E.164.
		row(blacklist, "347 111 2233").performClick();
		Dialogs.ok(false);
		assertFalse(handler.isBlocked("+393471112233"));
		assertTrue(handler.isBlocked("+390212345678"));

		// iv_delete, once confirmed, removes the remaining entry and brings back the empty view.
		blacklist.findViewById(R.id.iv_delete).performClick();
		Dialogs.ok(false);
		assertFalse(handler.isBlocked("+390212345678"));
		assertEquals(View.VISIBLE, blacklist.findViewById(R.id.v_no_items).getVisibility());
	}

	/**
	 * Scans only the list's current child views for a display name equal to shown, and fails the
	 * test with AssertionError if none matches.
	 */
	private static View row(Activity blacklist, String shown) {
		ViewGroup list = blacklist.findViewById(R.id.lv_blacklist);
		for (int i = 0; i < list.getChildCount(); i++)
			if (shown.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_displayname)).getText().toString()))
				return list.getChildAt(i);
		throw new AssertionError("No row " + shown);
	}
}
