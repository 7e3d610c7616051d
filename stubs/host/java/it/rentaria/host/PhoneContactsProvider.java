/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric doesn't have: as much of it as the app uses, on an in-memory SQLite database:
 * contacts (their display name, whether they have a phone number, when they last changed), raw
 * contacts of accounts, data rows, the phones and phone-filter views, and the aggregation exception
 * that keeps two raw contacts together. A new raw contact makes its own contact; data4 of a phone
 * row (the normalised number) is data1 without spaces when that starts with '+'. Each change touches
 * its contact (one left without raw contacts goes) and notifies Contacts.
 */
package it.rentaria.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class PhoneContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, DATA = 4, DATA_ROW = 5, PHONES = 6, PHONES_FILTER = 7,
			AGGREGATION_EXCEPTIONS = 8;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		URIS.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private SQLiteDatabase mDb;
	private long mLastChange;

	/** Registers a new, empty provider for the contacts authority and returns it. */
	public static PhoneContactsProvider install() {
		return Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, times_contacted INTEGER DEFAULT 0,"
				+ " has_phone_number INTEGER DEFAULT 0, custom_ringtone TEXT, contact_last_updated_timestamp INTEGER)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_name, account_type, display_name, display_name AS display_name_alt,"
				+ " times_contacted FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	/**
	 * Adds a contact of no account, as the phone's contacts app does: its name and a mobile phone row
	 * per number. Returns its id, which its raw contact has too (each new raw contact makes a contact).
	 */
	public long add(String name, String... numbers) {
		long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addRow(raw, StructuredName.CONTENT_ITEM_TYPE, name);
		for (String number : numbers)
			addRow(raw, Phone.CONTENT_ITEM_TYPE, number);
		return contactOf(raw);
	}

	private void addRow(long raw, String mimeType, String data1) {
		ContentValues row = new ContentValues();
		row.put("raw_contact_id", raw);
		row.put("mimetype", mimeType);
		row.put("data1", data1);
		row.put("data2", Phone.TYPE_MOBILE);
		insert(ContactsContract.Data.CONTENT_URI, row);
	}

	/** Deletes a contact, as the phone's contacts app does. */
	public void delete(long contactId) {
		delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id = ?", new String[] {String.valueOf(contactId)});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		switch (URIS.match(uri)) {
		case CONTACTS:
			return query("contacts", projection, selection, args, sortOrder, null);
		case CONTACT:
			return query("contacts", projection, selection, args, sortOrder, "_id = ?", uri.getLastPathSegment());
		case RAW_CONTACTS:
			return query("raw_contacts", projection, selection, args, sortOrder, null);
		case DATA:
			return query("view_data", projection, selection, args, sortOrder, null);
		case DATA_ROW:
			return query("view_data", projection, selection, args, sortOrder, "_id = ?", uri.getLastPathSegment());
		case PHONES:
			return query("view_data", projection, selection, args, sortOrder, "mimetype = ?", Phone.CONTENT_ITEM_TYPE);
		case PHONES_FILTER: {
			String digits = uri.getLastPathSegment().replaceAll("\\D", "");
			return query("view_data", projection, selection, args, sortOrder, "mimetype = ? AND replace(replace(data1, ' ', ''), '+', '') LIKE ?",
					Phone.CONTENT_ITEM_TYPE, "%" + digits.substring(Math.max(0, digits.length() - 9)));
		}
		default:
			return null;
		}
	}

	/** The rows of the table that the selection and the condition (with its values) both pick. */
	private Cursor query(String table, String[] projection, String selection, String[] args, String sortOrder, String condition, String... values) {
		if (condition != null) {
			selection = selection == null ? condition : "(" + selection + ") AND " + condition;
			List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
			all.addAll(Arrays.asList(values));
			args = all.toArray(new String[0]);
		}
		return mDb.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("raw_contacts") && !values.containsKey("contact_id"))
			values.put("contact_id", mDb.insert("contacts", "display_name", new ContentValues()));
		normalise(values);
		long id = mDb.insert(table, null, values);
		touch(contactOf(table.equals("raw_contacts") ? id : values.getAsLong("raw_contact_id")));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (URIS.match(uri) == AGGREGATION_EXCEPTIONS) {
			// KEEP_TOGETHER: the first raw contact joins the contact of the second.
			mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
					new Object[] {values.getAsLong("raw_contact_id2"), values.getAsLong("raw_contact_id1")});
			touch(contactOf(values.getAsLong("raw_contact_id1")));
			return 1;
		}
		List<Long> rawContacts = new ArrayList<>();
		try (Cursor c = mDb.query("data", new String[] {"raw_contact_id"}, selection, args, null, null, null)) {
			while (c.moveToNext())
				rawContacts.add(c.getLong(0));
		}
		normalise(values);
		int count = mDb.update("data", values, selection, args);
		for (long rawContact : rawContacts)
			touch(contactOf(rawContact));
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		boolean raw = URIS.match(uri) == RAW_CONTACTS;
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
			values.put("data4", number.replace(" ", ""));
	}

	private long contactOf(long rawContact) {
		try (Cursor c = mDb.query("raw_contacts", new String[] {"contact_id"}, "_id = ?", new String[] {String.valueOf(rawContact)}, null, null, null)) {
			return c.moveToNext() ? c.getLong(0) : -1;
		}
	}

	private synchronized void touch(long contact) {
		mLastChange = Math.max(System.currentTimeMillis(), mLastChange + 1);
		mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		mDb.execSQL("UPDATE contacts SET contact_last_updated_timestamp = ?, display_name = (SELECT data1 FROM view_data WHERE contact_id = ? AND mimetype = ?),"
				+ " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE contact_id = ? AND mimetype = ?) WHERE _id = ?",
				new Object[] {mLastChange, contact, StructuredName.CONTENT_ITEM_TYPE, contact, Phone.CONTENT_ITEM_TYPE, contact});
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
