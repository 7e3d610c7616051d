/*
 * Checks that sign-in adds the app's own account and gives an existing phone contact a call row of
 * the app's data kind. It also checks that the row follows the contact when the contact's number
 * changes. A contact with a name and a mobile number is written to the contacts provider before
 * sign-in. callRows then reads back every data row of the app's sync MIME type as the number plus
 * a label. The number is edited through the same resolver, and settle lets the app react before
 * the second read.
 */
package it.rentaria.mtalk.contacts;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.host.AppHost;
import it.rentaria.host.LoginBrowser;
import it.rentaria.host.PhoneContactsProvider;
import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class NativeContactsIntegrationHandlerTest {
	@Test
	public void contactsGetCallRowsOfTheAppsAccountKeptInStepWithTheirNumbers() throws Throwable {
		// The contacts provider has to be installed before any insert goes through the resolver.
		PhoneContactsProvider.install();
		ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues anna = new ContentValues();
		anna.put(RawContacts.ACCOUNT_TYPE, "com.google");
		anna.put(RawContacts.ACCOUNT_NAME, "mario@example.test");
		// The raw contact belongs to a Google account rather than the app's account, so the app
		// must add its own rows alongside it.
		long raw = ContentUris.parseId(contacts.insert(RawContacts.CONTENT_URI, anna));
		insertData(contacts, raw, StructuredName.CONTENT_ITEM_TYPE, "Anna Bianchi");
		long phone = insertData(contacts, raw, Phone.CONTENT_ITEM_TYPE, "+393471234567");

		LoginBrowser.signInToDashboard("mario", "mario-pass");

		String accountType = RuntimeEnvironment.getApplication().getString(R.string.syncAccountType);
		// Exactly one account of the app's sync type exists after sign-in.
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(accountType).length);
		// Each row is the E.164 number followed by the label, which shows the number in national
		// grouping: 347 123 4567.
		assertEquals(List.of("+393471234567 Call Mobile 347 123 4567"), callRows(contacts));

		// The user changes Anna's number in the phone's Contacts app.
		ContentValues changed = new ContentValues();
		changed.put(Phone.NUMBER, "+393479876543");
		// The update targets the phone data row by the id kept from insertData, so the name row is
		// left as it was.
		contacts.update(Data.CONTENT_URI, changed, Data._ID + " = ?", new String[] {String.valueOf(phone)});
		// settle lets the app see the change and rewrite its call row before the rows are read
		// again.
		AppHost.settle();

		assertEquals(List.of("+393479876543 Call Mobile 347 987 6543"), callRows(contacts));
	}

	/**
	 * Every row gets its value in DATA1 and the mobile type in DATA2, the name row included. The
	 * returned id is the new data row's id, parsed from the inserted URI.
	 */
	private static long insertData(ContentResolver contacts, long raw, String mimeType, String data1) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, Phone.TYPE_MOBILE);
		return ContentUris.parseId(contacts.insert(Data.CONTENT_URI, values));
	}

	/** The "call with" rows: number and label. */
	private static List<String> callRows(ContentResolver contacts) {
		List<String> rows = new ArrayList<>();
		// In the app's rows, DATA2 and DATA3 hold the number and the label. The selection keeps
		// only rows of the app's MIME type, and try-with-resources closes the cursor.
		try (Cursor c = contacts.query(Data.CONTENT_URI, new String[] {Data.DATA2, Data.DATA3}, Data.MIMETYPE + " = ?",
				new String[] {RuntimeEnvironment.getApplication().getString(R.string.syncAccountMimeType)}, null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getString(1));
		}
		return rows;
	}
}
