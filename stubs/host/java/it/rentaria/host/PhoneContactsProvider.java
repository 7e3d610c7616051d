/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * as much of it as the app's phone-book integration uses, on an in-memory SQLite database: contacts
 * (their display name, whether they have a phone number, when they last changed), raw contacts of
 * accounts, data rows, the phones view, and the aggregation exception that keeps two raw contacts
 * together. A new raw contact makes its own contact; data4 of a phone row (the normalised number) is
 * data1 when that is in E.164 form. Each change touches its contact and notifies Contacts.
 */
package it.rentaria.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneContactsProvider extends ContentProvider {
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private SQLiteDatabase mDb;
	private long mLastChange;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_name, account_type FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("contacts"))
			return query("contacts", projection, selection, args, sortOrder, path.size() > 1 ? "_id" : null, path.size() > 1 ? path.get(1) : null);
		if (path.get(0).equals("data"))
			return query("view_data", projection, selection, args, sortOrder, path.size() > 1 ? "mimetype" : null, PHONE);
		return query(path.get(0), projection, selection, args, sortOrder, null, null);
	}

	private Cursor query(String table, String[] projection, String selection, String[] args, String sortOrder, String column, String value) {
		if (column == null)
			return mDb.query(table, projection, selection, args, null, null, sortOrder);
		List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
		all.add(value);
		return mDb.query(table, projection, (selection == null ? "" : "(" + selection + ") AND ") + column + " = ?", all.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("raw_contacts") && !values.containsKey("contact_id"))
			values.put("contact_id", mDb.insert("contacts", "display_name", new ContentValues()));
		normalise(values);
		long id = mDb.insert(table, null, values);
		changed(table.equals("raw_contacts") ? id : values.getAsLong("raw_contact_id"));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (uri.getPathSegments().get(0).equals("aggregation_exceptions")) {
			// KEEP_TOGETHER: the first raw contact joins the contact of the second.
			mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
					new Object[] {values.getAsLong("raw_contact_id2"), values.getAsLong("raw_contact_id1")});
			mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
			changed(values.getAsLong("raw_contact_id1"));
			return 1;
		}
		List<Long> rawContacts = rawContacts("data", selection, args);
		normalise(values);
		int count = mDb.update("data", values, selection, args);
		for (long rawContact : rawContacts)
			changed(rawContact);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		boolean raw = uri.getPathSegments().get(0).equals("raw_contacts");
		List<Long> contacts = new ArrayList<>();
		try (Cursor c = mDb.query(raw ? "raw_contacts" : "view_data", new String[] {"contact_id"}, selection, args, "contact_id", null, null)) {
			while (c.moveToNext())
				contacts.add(c.getLong(0));
		}
		int count;
		if (raw) {
			mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
			count = mDb.delete("raw_contacts", selection, args);
		} else {
			count = mDb.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", args);
		}
		for (long contact : contacts)
			touch(contact);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static void normalise(ContentValues values) {
		String number = values.getAsString("data1");
		if (number != null && number.startsWith("+") && !values.containsKey("data4"))
			values.put("data4", number);
	}

	private List<Long> rawContacts(String table, String selection, String[] args) {
		List<Long> ids = new ArrayList<>();
		try (Cursor c = mDb.query(table, new String[] {"raw_contact_id"}, selection, args, null, null, null)) {
			while (c.moveToNext())
				ids.add(c.getLong(0));
		}
		return ids;
	}

	private void changed(long rawContact) {
		try (Cursor c = mDb.query("raw_contacts", new String[] {"contact_id"}, "_id = ?", new String[] {String.valueOf(rawContact)}, null, null, null)) {
			if (c.moveToNext())
				touch(c.getLong(0));
		}
	}

	private synchronized void touch(long contact) {
		mLastChange = Math.max(System.currentTimeMillis(), mLastChange + 1);
		mDb.execSQL("UPDATE contacts SET contact_last_updated_timestamp = ?, display_name = (SELECT data1 FROM view_data WHERE contact_id = ? AND mimetype = ?),"
				+ " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE contact_id = ? AND mimetype = ?) WHERE _id = ?",
				new Object[] {mLastChange, contact, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact, PHONE, contact});
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
