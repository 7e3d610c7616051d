/*
 * Checks the contacts tab: its list order, the search filter, and calling a contact from its
 * details screen. Three contacts are seeded before sign-in, the list is read by visible row, and
 * the search field is filled directly. Tapping a row opens the details activity, and its second
 * detail row places a call through the line picker.
 */
package it.rentaria.mtalk.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityContactDetails;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentContactsTest {
	@Test
	public void theContactsTabListsAndSearchesThePhonesContactsAndOpensOneToCallIt() throws Throwable {
		PhoneContactsProvider contacts = PhoneContactsProvider.install();
		// This contact has two numbers, and the call at the end goes out on the second.
		contacts.add("Zeno Rossi", "06 4455 6677", "+39 348 999 8877");
		contacts.add("Anna Bianchi", "+39 347 111 2222");
		contacts.add("Bruno Verdi", "+39 333 555 6666");
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");

		dashboard.findViewById(R.id.tab_contacts).performClick();
		AppHost.settle();
		ListView list = dashboard.findViewById(R.id.lv_contacts_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Anna Bianchi", name(list, 0));
		// The contact added first is expected last, so the list is sorted by name and not by
		// insertion order.
		assertEquals("Zeno Rossi", name(list, 2));

		dashboard.findViewById(R.id.iv_search).performClick();
		((EditText) dashboard.findViewById(R.id.et_input)).setText("ze");
		// The query is lowercase while the name starts with a capital letter, so the single
		// expected match needs a filter that ignores case.
		AppHost.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zeno Rossi", name(list, 0));

		Phone.tap(list.getChildAt(0));
		Activity details = AppHost.settle();
		assertEquals(ActivityContactDetails.class, details.getClass());
		assertEquals("Zeno Rossi", ((TextView) details.findViewById(R.id.tv_displayname)).getText().toString());
		// The child at index 1 of the details list is expected to be the second number's row,
		// which is dialled as +393489998877.
		Phone.tap(((ViewGroup) details.findViewById(R.id.v_details_list)).getChildAt(1));
		Dialogs.pick(MtalkInfo.class, line -> line.getUri().equals("5234567"));
		assertEquals("+393489998877", CallManager.getInstance().getCurrentCall().getNumber());
	}

	/**
	 * getChildAt counts visible rows, so position matches the adapter index only while the list is
	 * scrolled to its top.
	 */
	private static String name(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.tv_displayname)).getText().toString();
	}
}
