/*
 * Runs one missed-call row through each of its actions, then clears the missed list and the all
 * list with the header delete button. Setup records one outgoing call through CDRHandler and two
 * missed calls through pushes. Rows are found by their displayed number through row(), so the test
 * does not depend on list order. Copy, add-contact and GSM recall are checked from the clipboard
 * and from the intents handed to other apps. Deletions are checked from the adapters' counts.
 */
package it.rentaria.mtalk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.rentaria.commons.widget.SwipeLayout;
import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.TypedNumber;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.protocol.CDRHandler;

@RunWith(RobolectricTestRunner.class)
public class CdrAdapterTest {
	@Test
	public void aMissedCallsRowCopiesAddsRecallsByGsmAndDeletesThenTheMissedOnesAndAllGo() throws Throwable {
		Phone.installDialer();
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// This outgoing call is not a missed one, so clearing the missed list later must leave it
		// in the all list.
		CDRHandler.getInstance().onCallEnd(CallInfo.createOutgoing("5234567", new TypedNumber("+390233334444", CLIPref.CLI_AUTO)));
		Push.missedCall("393471112222", "390612345678");
		Push.missedCall("390655443322", "390298765432");
		dashboard.findViewById(R.id.tab_call_log).performClick();
		AppHost.settle();
		ViewPager pager = dashboard.findViewById(R.id.v_pager);
		// Pager page 0 holds the all-calls list and page 1 the missed-calls list, each with its
		// own adapter.
		ListView all = pager.getChildAt(0).findViewById(R.id.lv_recents), missed = pager.getChildAt(1).findViewById(R.id.lv_recents);

		// Rows are matched on the formatted display text, +39 347 111 2222, while the actions
		// carry the bare digits 393471112222.
		Phone.longPress(row(missed, "+39 347 111 2222"));
		ClipboardManager clipboard = dashboard.getSystemService(ClipboardManager.class);
		assertEquals("393471112222", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(dashboard.getString(R.string.call_log_phone_number_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

		Phone.swipeAndTap(row(missed, "+39 347 111 2222"), R.id.v_add);
		// Each action hands one intent to another app, and nextOtherApp takes them in order, so
		// each must be read right after its own action.
		Intent add = AppHost.nextOtherApp();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("393471112222", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		Phone.swipeAndTap(row(missed, "+39 347 111 2222"), R.id.v_gsm_recall);
		Intent gsm = AppHost.nextOtherApp();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		// The GSM recall dials the number with a leading plus and addresses the intent to the
		// telecom package.
		assertEquals("tel:+393471112222", gsm.getDataString());
		assertEquals("com.android.server.telecom", gsm.getPackage());

		SwipeLayout row = (SwipeLayout) row(missed, "+39 347 111 2222");
		row.open(true, SwipeLayout.DragEdge.Left);
		AppHost.settle();
		Phone.tap(row.findViewById(R.id.v_delete));
		// The second delete tap lands before settling; the row must still be gone, and the all
		// list keeps 3 entries.
		Phone.tap(row.findViewById(R.id.v_delete));
		AppHost.settle();
		assertNull(row(missed, "+39 347 111 2222"));
		assertEquals(3, all.getAdapter().getCount());

		// The header delete acts on the selected missed list once the dialog is confirmed through
		// Dialogs.ok.
		dashboard.findViewById(R.id.iv_delete).performClick();
		Dialogs.ok(false);
		assertEquals(0, missed.getAdapter().getCount());
		// The missed list is emptied, while the all list drops from 3 to 2 because only the
		// remaining missed call is removed from it.
		assertEquals(2, all.getAdapter().getCount());
		// Switching the selector to all makes the next header delete clear every call.
		dashboard.findViewById(R.id.tv_selector_all).performClick();
		AppHost.settle();
		dashboard.findViewById(R.id.iv_delete).performClick();
		Dialogs.ok(false);
		assertEquals(0, all.getAdapter().getCount());
	}

	/** The shown row of the list with the name, or null. */
	private static View row(ListView list, String name) {
		// Only the children currently laid out are searched, and children without a display-name
		// view are skipped. A null result means no visible row shows the name, which is how the
		// deletion is checked.
		for (int index = 0; index < list.getChildCount(); index++) {
			TextView displayName = list.getChildAt(index).findViewById(R.id.tv_displayname);
			if (displayName != null && name.equals(displayName.getText().toString()))
				return list.getChildAt(index);
		}
		return null;
	}
}
