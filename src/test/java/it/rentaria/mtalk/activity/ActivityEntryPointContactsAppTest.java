/*
 * Checks that opening the app's own data row from the system contacts places a call to the number
 * in that row, on the line the user picks. It adds a contact, signs in, inserts a row with the
 * app's sync-account MIME type, opens it with a VIEW intent of that type, and picks the line whose
 * URI is the given string.
 */
package it.rentaria.mtalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rentaria.host.AppHost;
import it.rentaria.host.Dialogs;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.protocol.CallManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityEntryPointContactsAppTest {
	@Test
	public void theAppsRowInTheContactsAppCallsItsNumber() throws Throwable {
		PhoneContactsProvider contacts = PhoneContactsProvider.install();
		long contact = contacts.add("Anna Bianchi", "+39 02 4444 5555");
		ActivityDashboard dashboard = LoginBrowser.signInToDashboard("mario", "mario-pass");
		ContentValues row = new ContentValues();
		// The row is tied to the contact added above, and data2 holds the number without spaces,
		// which is the form the call is expected to carry.
		row.put("raw_contact_id", contact);
		row.put("mimetype", dashboard.getString(R.string.syncAccountMimeType));
		row.put("data2", "+390244445555");
		Uri uri = dashboard.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);

		AppHost.open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, dashboard.getString(R.string.syncAccountMimeType)));
		Dialogs.pick(MtalkInfo.class, line -> line.getUri().equals("5234568"));

		assertEquals("+390244445555", CallManager.getInstance().getCurrentCall().getNumber());
	}
}
