/*
 * Checks that the dialer's contact list narrows as digits are typed and shows every phone contact
 * again once the typed number is cleared. Two contacts are put in the phone's contact provider
 * before sign-in, then the keypad is opened. After each user action the test calls AppHost.settle
 * so that the list adapter and the result-count line are updated before anything is asserted.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Calls;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallContactsTest {
	@Test
	public void theEmptyKeypadListsAllThePhonesContactsAgainAfterTheTypedDigitsAreCleared() throws Throwable {
		// The provider is installed and filled before signing in, and the first count check
		// expects both entries to be there.
		PhoneContactsProvider contacts = PhoneContactsProvider.install();
		contacts.add("Anna Bianchi", "+39 347 111 2222");
		contacts.add("Bruno Verdi", "+39 333 555 6666");
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		dashboard.findViewById(R.id.v_keyboard_button).performClick();
		AppHost.settle();
		ListView list = dashboard.findViewById(R.id.v_contacts_container).findViewById(R.id.lv_contacts_list);
		TextView found = dashboard.findViewById(R.id.tv_search_result);
		assertEquals(2, list.getAdapter().getCount());
		// The result line is compared with the format resource filled with the same count, 2 here,
		// so the test does not depend on the wording.
		assertEquals(dashboard.getString(R.string.call_search_results_format, 2), found.getText().toString());

		// Only the second number contains the digit run 333, so the list should drop to one row.
		Calls.type(dashboard.findViewById(R.id.v_keyboard), "333");
		AppHost.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bruno Verdi", ((TextView) list.getChildAt(0).findViewById(R.id.tv_displayname)).getText().toString());

		// A long press on backspace clears the whole number.
		Phone.longPress(dashboard.findViewById(R.id.iv_backspace));
		AppHost.settle();
		// The count goes back to 2, matching the unfiltered list from before any typing.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(dashboard.getString(R.string.call_search_results_format, 2), found.getText().toString());
	}
}
