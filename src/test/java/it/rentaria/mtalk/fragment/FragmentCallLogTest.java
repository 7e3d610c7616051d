/*
 * Checks that a missed-call push leads to a notification whose tap opens the call-log tab on its
 * Missed page, and that the call icon on a missed entry calls the caller back. An outgoing call is
 * recorded first, so the All and Missed pages hold different counts. The callback goes through the
 * line picker and places a call through CallManager, after which the unread count is checked.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.Push;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.CdrPageAdapter;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.TypedNumber;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallLogTest {
	@Test
	public void theMissedCallNotificationOpensTheMissedPageAndItsCallIconCallsBack() throws Throwable {
		Activity dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		// One outgoing call is logged before the push, so the All page should end with more
		// entries than the Missed page: 3 against 2 adapter items.
		CDRHandler.getInstance().onCallEnd(CallInfo.createOutgoing("5234567", new TypedNumber("+390233334444", CLIPref.CLI_AUTO)));
		Push.missedCall("393471112222", "390612345678");
		AppHost.settle();

		NotificationManager notifications = dashboard.getSystemService(NotificationManager.class);
		// The intent saved inside the notification's PendingIntent is pulled out through two
		// shadows and started, just as tapping the notification would start it.
		Activity reopened = AppHost.open(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());

		assertEquals(R.id.tab_call_log, ((BottomNavigationView) reopened.findViewById(R.id.v_bottom_navigation)).getSelectedItemId());
		ViewPager pager = reopened.findViewById(R.id.v_pager);
		// The expected page is the ordinal of PageId.Missed, so reordering that enum moves the
		// page this assertion expects.
		assertEquals(CdrPageAdapter.PageId.Missed.ordinal(), pager.getCurrentItem());
		// Both pages use the same list id, so each list has to be found inside its own pager
		// child: child 0 is taken as All and child 1 as Missed.
		ListView all = pager.getChildAt(0).findViewById(R.id.lv_recents), missed = pager.getChildAt(1).findViewById(R.id.lv_recents);
		assertEquals(3, all.getAdapter().getCount());
		assertEquals(2, missed.getAdapter().getCount());
		TextView caller = missed.getChildAt(1).findViewById(R.id.tv_displayname);
		// The caller shows in spaced international form, although the push carried bare digits.
		assertEquals("+39 347 111 2222", caller.getText().toString());

		Phone.tap(missed.getChildAt(1).findViewById(R.id.iv_icon_right));
		// Chooses, from the line-picker dialog, the line whose URI is 5234567.
		Dialogs.pick(MtalkInfo.class, line -> line.getUri().equals("5234567"));

		assertEquals("393471112222", CallManager.getInstance().getCurrentCall().getNumber());
		// The test expects no unread call-log events once the Missed page has been shown and the
		// callback placed.
		assertEquals(0, CDRHandler.getInstance().getUnreadEvents());
	}
}
