/*
 * Opens a phone contact's details from the contacts tab, marks it as a favourite, shares it, and
 * opens it for editing in the system contacts app. It then deletes the contact while the edit is
 * open and checks that coming back lands on the same dashboard instance.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.Phone;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityContactDetailsTest {
	@Test
	public void contactDetailsFavouriteShareAndEditAContactThatTheContactsAppDeletes() throws Throwable {
		PhoneContactsProvider contacts = PhoneContactsProvider.install();
		// add returns the contact's row id, which is later matched against the edit URI and used
		// to delete the contact.
		long anna = contacts.add("Anna Bianchi", "+39 347 111 2222");
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		dashboard.findViewById(R.id.tab_contacts).performClick();
		AppHost.settle();
		Phone.tap(((ListView) dashboard.findViewById(R.id.lv_contacts_list)).getChildAt(0));
		Activity details = AppHost.settle();

		details.findViewById(R.id.iv_favourite).performClick();
		ImageView star = details.findViewById(R.id.iv_favourite);
		// The star must now be drawn from favourite_on, read from the resource the shadow drawable
		// was created from.
		assertEquals(R.mipmap.favourite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		details.findViewById(R.id.iv_share).performClick();
		AppHost.settle();
		// The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does, so
		// the action and text are read from that inner intent.
		Intent share = AppHost.nextOtherApp().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text holds the number in E.164 form without spaces: "+39 347 111 2222"
		// becomes "+393471112222".
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("+393471112222"));

		details.findViewById(R.id.iv_edit).performClick();
		AppHost.settle();
		Intent edit = AppHost.nextOtherApp();
		assertEquals("content://com.android.contacts/contacts/" + anna, edit.getDataString());
		// Deleting the contact while the edit is open plays the contacts app removing it.
		contacts.delete(anna);

		// Returning from the edit with RESULT_OK must bring the original dashboard instance to the
		// front.
		assertSame(dashboard, AppHost.returnFromOtherApp(edit, Activity.RESULT_OK));
	}
}
