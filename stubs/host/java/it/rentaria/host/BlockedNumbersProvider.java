// Stand-in for the phone's blocked-numbers provider (BlockedNumberContract.BlockedNumbers): the
// numbers blocked in the phone's own dialer, in an in-memory table. Robolectric has none.
package it.rentaria.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BlockedNumberContract;

import org.robolectric.Robolectric;

public class BlockedNumbersProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	/** Registers the provider under the system's authority, as a phone has it. */
	public static void install() {
		Robolectric.setupContentProvider(BlockedNumbersProvider.class, BlockedNumberContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE blocked (" + BlockedNumberContract.BlockedNumbers.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER + " TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("blocked", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert("blocked", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
