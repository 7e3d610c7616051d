/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric
 * doesn't have: an in-memory SQLite table of data rows, each carrying its contact's columns, read
 * through the contacts, contact, phones, phone-filter, data and data-row URIs the app queries.
 */
package it.rentaria.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

public class PhoneContacts extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, PHONES = 3, PHONES_FILTER = 4, DATA = 5, DATA_ROW = 6;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
	}

	private SQLiteDatabase mDb;
	private long mNextContactId = 1;

	/** Registers a new, empty provider for the contacts authority and returns it. */
	public static PhoneContacts install() {
		return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, display_name TEXT, display_name_alt TEXT,"
				+ " times_contacted INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 1, starred INTEGER DEFAULT 0,"
				+ " custom_ringtone TEXT, contact_last_updated_timestamp INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, display_name_alt, times_contacted,"
				+ " has_phone_number, starred, custom_ringtone, contact_last_updated_timestamp FROM data GROUP BY contact_id");
		mDb.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** Adds a contact with one phone row per number (mobile type) and returns its id. */
	public long add(String name, String... numbers) {
		long contactId = mNextContactId++;
		for (String number : numbers) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contactId);
			row.put("raw_contact_id", contactId);
			row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			row.put("data1", number);
			row.put("data2", Phone.TYPE_MOBILE);
			row.put("display_name", name);
			row.put("display_name_alt", name);
			row.put("contact_last_updated_timestamp", System.currentTimeMillis());
			mDb.insert("data", null, row);
		}
		changed();
		return contactId;
	}

	/** Deletes a contact, as the phone's contacts app does. */
	public void delete(long contactId) {
		mDb.delete("data", "contact_id = ?", new String[] {String.valueOf(contactId)});
		changed();
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (URIS.match(uri)) {
		case CONTACT:
			selection = and(selection, "_id = " + Long.parseLong(uri.getLastPathSegment()));
			// fall through
		case CONTACTS:
			table = "contacts";
			break;
		case PHONES_FILTER: {
			String digits = uri.getLastPathSegment().replaceAll("\\D", "");
			selection = and(selection, "replace(replace(data1, ' ', ''), '+', '') LIKE '%" + digits.substring(Math.max(0, digits.length() - 9)) + "'");
			table = "phones";
			break;
		}
		case PHONES:
			table = "phones";
			break;
		case DATA_ROW:
			selection = and(selection, "_id = " + Long.parseLong(uri.getLastPathSegment()));
			// fall through
		case DATA:
			table = "data";
			break;
		default:
			return null;
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static String and(String selection, String condition) {
		return selection == null ? condition : "(" + selection + ") AND " + condition;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return URIS.match(uri) == DATA ? Uri.withAppendedPath(uri, String.valueOf(mDb.insert("data", null, values))) : null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
