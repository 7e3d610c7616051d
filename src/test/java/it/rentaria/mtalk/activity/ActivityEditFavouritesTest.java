/*
 * Adds a contact as a favourite from the favourites strip on the call tab, opens its details from
 * the strip, then deletes all favourites. The strip's last child opens the edit screen, so the
 * child counts include it: 2 after one favourite is added, 1 after all are deleted.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditFavouritesTest {
	@Test
	public void aFavouriteChosenFromTheContactsShowsOnTheCallTabOpensItsDetailsAndDeletingAllRemovesIt() throws Throwable {
		PhoneContactsProvider contacts = PhoneContactsProvider.install();
		contacts.add("Anna Bianchi", "+39 347 111 2222");
		contacts.add("Bruno Verdi", "+39 333 555 6666");
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		ViewGroup favourites = dashboard.findViewById(R.id.v_favourites_list);

		// The strip's last child opens the favourites edit screen.
		Activity edit = tapAndSettle(favourites.getChildAt(favourites.getChildCount() - 1));
		// Child 1 of the contacts list is tapped; the strip must then show "Bruno Verdi", so that
		// row is Bruno's.
		Phone.tap(((ListView) edit.findViewById(R.id.lv_contacts_list)).getChildAt(1));
		tapAndSettle(edit.findViewById(R.id.iv_back));
		// Two children: the new favourite and the entry that opens the edit screen.
		assertEquals(2, favourites.getChildCount());
		assertEquals("Bruno Verdi", ((TextView) favourites.getChildAt(0).findViewById(R.id.tv_label)).getText().toString());

		Activity details = tapAndSettle(favourites.getChildAt(0));
		assertEquals("Bruno Verdi", ((TextView) details.findViewById(R.id.tv_displayname)).getText().toString());
		tapAndSettle(details.findViewById(R.id.iv_back));

		edit = tapAndSettle(favourites.getChildAt(favourites.getChildCount() - 1));
		edit.findViewById(R.id.iv_delete).performClick();
		// The confirmation is clicked through its ok button id on the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		tapAndSettle(edit.findViewById(R.id.iv_back));
		assertEquals(1, favourites.getChildCount());
	}

	/**
	 * Clicks the view and returns the activity that settle reports as being in front.
	 */
	private static Activity tapAndSettle(View view) throws Exception {
		view.performClick();
		return AppHost.settle();
	}
}
