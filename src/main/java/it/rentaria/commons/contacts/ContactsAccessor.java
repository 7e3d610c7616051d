/*
 * Wraps the Android contacts provider in static helpers that find contacts by phone number or
 * email, read names, ringtones, photos, counts and modification timestamps, and create, update,
 * delete or link contacts. A static initializer first resolves which display-name columns to use
 * and then builds shared projections from them, so every query that reads names depends on that
 * step having run. Most read helpers return an empty collection or a sentinel such as -1 or null
 * when a permission is missing, the query gives no cursor, or an exception occurs, and they close
 * their own cursors. The methods that return a Cursor leave closing it to the caller. The
 * account-scoped writes and deletes mark their URIs as sync-adapter calls, and the helpers that
 * link, read and delete an account's custom rows all keep the phone number in data2.
 */
package it.rentaria.commons.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PermissionsManagerBase;
import it.rentaria.commons.utils.StackTraceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A holder of static helpers only; its protected members let subclasses reuse the permission
 * check, the shared resolver and the resolved column names.
 */
public abstract class ContactsAccessor {
    protected static final boolean DEBUG = true;
    /**
     * Set once by setColumnNamesBasedOnAPILevel while the class loads; both names stay null if
     * read-contacts permission is missing at that moment.
     */
    private static String DISPLAY_NAME_PRIMARY_COLUMN;
    private static String DISPLAY_NAME_ALTERNATIVE_COLUMN;
    /**
     * Assigned only after the column names are resolved and shared by most queries here; a few
     * methods take the resolver from Application or from a passed Context instead.
     */
    protected static final ContentResolver mContentResolver;
    /**
     * Column positions in getTimesContactedOrderedContactsPhones_projection, which callers use to
     * read the cursors returned by the phone-listing methods; they must follow the order of that
     * array, so reordering it requires renumbering these.
     */
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexContactId = 0;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexTimesContacted = 1;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexDisplayNamePrimary = 2;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexDisplayNameAlternative = 3;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexType = 4;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexNumber = 5;
    public static final int getTimesContactedOrderedContactsPhones_projectionIndexLabel = 6;
    static final String[] getTimesContactedOrderedContactsPhones_projection;
    /**
     * Positions read by the StructuredNameData cursor constructor: prefix from data4, given name
     * from data2, family name from data3, then a display name, matching the order of
     * getCurrentContactStructuredName_projection.
     */
    static final int getCurrentContactStructuredName_projectionIndexPrefix = 0;
    static final int getCurrentContactStructuredName_projectionIndexGivenName = 1;
    static final int getCurrentContactStructuredName_projectionIndexFamilyName = 2;
    static final int getCurrentContactStructuredName_projectionIndexDisplayName = 3;
    static final String[] getCurrentContactStructuredName_projection;

    static {
        // Must run before the projections below, which copy the resolved column names. It uses
        // Application's resolver directly because mContentResolver has not been assigned yet.
        ContactsAccessor.setColumnNamesBasedOnAPILevel();
        mContentResolver = Application.getInstance().getContentResolver();
        // Phone type, number and label sit in data2, data1 and data3; createContact writes the
        // number into data1, and getTypeLabel elsewhere reads the type from data2 and the label
        // from data3.
        getTimesContactedOrderedContactsPhones_projection = new String[]{"contact_id", "times_contacted", ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN,
                ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN, "data2", "data1", "data3"};
        // The display-name column in this projection is picked from ContactsPreferences once, at
        // class loading, so later preference changes do not alter it;
        // lookupContactInfoByPhoneNumber instead picks the column on each call.
        getCurrentContactStructuredName_projection = new String[]{"data4", "data2", "data3",
                ContactsPreferences.getInstance().isContactsDisplayOrderDefault() ? ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN
                        : ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN};
    }

    /**
     * Returns true when any requested permission is missing, so callers bail out on a true result.
     * For example, readNeeded true and writeNeeded false with READ_CONTACTS granted gives false
     * whatever WRITE_CONTACTS is. A denial is logged with the caller name and both flags.
     */
    protected static boolean hasNotContactsPermission(String caller, boolean readNeeded, boolean writeNeeded) {
        boolean granted = true;
        if(readNeeded && !PermissionsManagerBase.isPermissionGranted("android.permission.READ_CONTACTS")) {
            granted = false;
        }

        if(writeNeeded && !PermissionsManagerBase.isPermissionGranted("android.permission.WRITE_CONTACTS")) {
            granted = false;
        }

        if(!granted) {
            Logger.loge(null, "ContactsAccessor:%s:hasNotContactsPermission:readNeeded(%b),writeNeeded(%b)", caller, readNeeded, writeNeeded);
        }

        return !granted;
    }

    /**
     * Below API 11 it probes the provider with a query on the alternative column, and a failing
     * query makes the alternative column fall back to the primary one. From API 11 on it sets both
     * names without probing. It returns early, leaving both names null, when read permission is
     * missing.
     */
    private static void setColumnNamesBasedOnAPILevel() {
        if(ContactsAccessor.hasNotContactsPermission("setColumnNamesBasedOnAPILevel()", true, false)) {
            return;
        }

        if(ApiLevel.doesNotSupport(11)) {
            ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN = "display_name";
            ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN = "display_name_alt";
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = new String[]{ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN};
            StringBuilder builder = new StringBuilder();
            builder.append(ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN);
            builder.append(" IS NULL");
            String selection = builder.toString();
            Cursor cursor = null;
            // probe the alternative column: if the query fails, fall back to the primary display name
            try {
                // Only whether the query succeeds matters here; the rows of the probe cursor are
                // never read.
                cursor = Application.getInstance().getContentResolver().query(uri, projection, selection, null, null);
                Logger.logd(null, "Contact:using ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE as alternative column");
                // A null cursor still counts as a successful probe, so display_name_alt stays in
                // use and there is nothing to close.
                if(cursor == null) {
                    return;
                }
            }
            catch(Throwable e) {
                try {
                    // From here on, both display-order choices resolve to the same column.
                    ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN = "display_name";
                    Logger.logd(null, "Contact:using ContactsContract.Contacts.DISPLAY_NAME as alternative column");
                }
                catch(Throwable e1) {
                    if(cursor != null) {
                        cursor.close();
                    }

                    throw e1;
                }

                if(cursor == null) {
                    return;
                }
            }

            // Closes the probe cursor once the column decision is made.
            cursor.close();
        }
        else {
            ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN = "display_name";
            ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN = "display_name_alt";
        }
    }

    /**
     * Lets subclasses build queries on the same alternative column that was resolved at class
     * loading.
     */
    protected static String getDisplayNameAlternativeColumn() {
        return ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN;
    }

    /**
     * Returns an open cursor over phone rows matching the number through the phone filter URI,
     * with the shared projection; the caller must close it. The number is URI-encoded so
     * characters such as '+' or spaces stay within one path segment. Any failure gives null.
     */
    public static Cursor getContactDetailsByPhoneNumber(String phoneNumber) {
        Cursor result = null;
        try {
            return ContactsAccessor.mContentResolver.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), ContactsAccessor.getTimesContactedOrderedContactsPhones_projection, null, null, null);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:getTimesContactedOrderedDialableContacts():%s", StackTraceUtil.printStackTrace(e));
            return result;
        }
    }

    /**
     * Starts from every contact sharing the number and removes each one whose stored structured
     * name CommonUtils.doesNotEqual reports as different from structuredNameData. A contact whose
     * name cannot be read is compared as null. An empty lookup is returned unchanged.
     */
    public static List<Long> lookupContactIdsByPhoneNumberAndDetails(String phoneNumber, StructuredNameData structuredNameData) {
        List<Long> contactIds = ContactsAccessor.lookupContactIdsByPhoneNumber(phoneNumber);
        if(!contactIds.isEmpty()) {
            Iterator<Long> iterator = contactIds.iterator();
            while(iterator.hasNext()) {
                StructuredNameData currentName = ContactsAccessor.getCurrentContactStructuredName(iterator.next().longValue());
                if(!CommonUtils.doesNotEqual(currentName, structuredNameData)) {
                    continue;
                }

                // Removing through the iterator keeps the walk over the list valid while entries
                // are dropped.
                iterator.remove();
            }
        }

        return contactIds;
    }

    /**
     * Collects distinct contact ids for phone rows that match the number, in the order the
     * provider returns them, so a contact with two matching numbers appears once. A failure
     * returns whatever ids were gathered before it.
     */
    public static List<Long> lookupContactIdsByPhoneNumber(String phoneNumber) {
        List<Long> contactIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = ContactsAccessor.mContentResolver.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[]{"contact_id"}, null, null, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    long contactId = cursor.getLong(0);
                    // A linear contains check keeps the first occurrence and the list order; rows
                    // with contact ids 7, 3, 7 give [7, 3].
                    if(contactIds.contains(Long.valueOf(contactId))) {
                        continue;
                    }

                    contactIds.add(Long.valueOf(contactId));
                }
            }

            // With no cursor there is nothing to close, so the method returns here; otherwise it
            // falls through to the close at the end.
            if(cursor == null) {
                return contactIds;
            }
        }
        catch(Throwable e) {
            // If logging itself throws, the cursor is closed before that error propagates;
            // otherwise the close at the end of the method handles it.
            try {
                Logger.loge(null, "ContactsAccessor:lookupContactIdsByPhoneNumber():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return contactIds;
            }
        }

        cursor.close();
        return contactIds;
    }

    /**
     * Uses the same pattern as the phone lookup but goes through the email filter URI. It returns
     * distinct contact ids in provider order, or an empty list when nothing matches or the query
     * fails.
     */
    public static List<Long> lookupContactIdsByEmail(String email) {
        List<Long> contactIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = ContactsAccessor.mContentResolver.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email)), new String[]{"contact_id"}, null, null, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    long contactId = cursor.getLong(0);
                    if(contactIds.contains(Long.valueOf(contactId))) {
                        continue;
                    }

                    contactIds.add(Long.valueOf(contactId));
                }
            }

            if(cursor == null) {
                return contactIds;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:lookupContactIdsByEmail():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return contactIds;
            }
        }

        cursor.close();
        return contactIds;
    }

    /**
     * Lists contacts that have a phone number and whose last-update timestamp lies outside the
     * range, newest first. Both comparisons are strict, so rows exactly on a bound are excluded as
     * well. With rangeStart 100 and rangeEnd 200, timestamps 50 and 250 are returned, while 100,
     * 150 and 200 are not.
     */
    public static List<ContactLastModifiedData> getPhoneableContactsDataLastModifiedInRange(long rangeStart, long rangeEnd) {
        String selection;
        String[] projection;
        Cursor cursor = null;
        List<ContactLastModifiedData> contacts = new ArrayList<ContactLastModifiedData>();
        if(ContactsAccessor.hasNotContactsPermission("getPhoneableContactsDataLastModifiedInRange()", true, false)) {
            return contacts;
        }

        try {
            projection = new String[]{"_id", "display_name", "contact_last_updated_timestamp"};
            selection = String.format("(%s = ?) AND ((%s < ?) OR (%s > ?))", "has_phone_number", "contact_last_updated_timestamp", "contact_last_updated_timestamp");
            // The first argument binds has_phone_number to 1; the range bounds are passed as
            // decimal strings in the order the placeholders appear.
            String[] selectionArgs = new String[]{String.valueOf(1), Long.toString(rangeStart), Long.toString(rangeEnd)};
            String sortOrder = String.format("%s DESC", "contact_last_updated_timestamp");
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    // Columns are read by position in projection order: id, display name,
                    // timestamp.
                    ContactLastModifiedData data = new ContactLastModifiedData(Long.valueOf(cursor.getLong(0)), cursor.getString(1), Long.valueOf(cursor.getLong(2)));
                    contacts.add(data);
                }
            }

            if(cursor == null) {
                return contacts;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getPhoneableContactsDataLastModifiedInRange():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return contacts;
            }
        }

        cursor.close();
        return contacts;
    }

    /**
     * Counts contacts with has_phone_number equal to 1 by the size of the result cursor. It gives
     * 0 when permission is missing, the query returns no cursor, or the query fails.
     */
    public static int getPhoneableContactsCount() {
        Cursor cursor = null;
        int count = 0;
        if(ContactsAccessor.hasNotContactsPermission("getPhoneableContactsCount()", true, false)) {
            return count;
        }

        try {
            String[] projection = new String[]{"_id"};
            String selection = String.format("%s = ?", "has_phone_number");
            String[] selectionArgs = new String[]{String.valueOf(1)};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor != null) {
                count = cursor.getCount();
            }

            if(cursor == null) {
                return count;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getPhoneableContactsCount():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return count;
            }
        }

        cursor.close();
        return count;
    }

    /**
     * Reads contact_last_updated_timestamp for one contact through its contact URI. -1 stands for
     * missing permission, no row, no cursor or a failure; a null contactId fails inside the try
     * and also ends as -1.
     */
    public static Long getContactLastModified(Long contactId) {
        Cursor cursor = null;
        if(ContactsAccessor.hasNotContactsPermission("getContactLastModified()", true, false)) {
            return Long.valueOf(-1);
        }

        try {
            String[] projection = new String[]{"contact_last_updated_timestamp"};
            cursor = ContactsAccessor.mContentResolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId.longValue())), projection, null, null, null);
            // When a row exists, its value is returned with the cursor closed here. An empty
            // cursor falls through to the close and the -1 at the end.
            if(cursor == null || !cursor.moveToNext()) {
                if(cursor == null) {
                    return Long.valueOf(-1);
                }
            }
            else {
                Long lastModified = Long.valueOf(cursor.getLong(0));
                cursor.close();
                return lastModified;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getContactLastModified():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return Long.valueOf(-1);
            }
        }

        cursor.close();
        return Long.valueOf(-1);
    }

    /**
     * Deletes, as a sync adapter, the raw contacts whose account_type equals accountType. It
     * returns the row count the provider reports, or -1 on failure.
     */
    public static int deleteRawContactsByAccount(String accountType) {
        try {
            String where = String.format("%s = ?", "account_type");
            String[] selectionArgs = new String[]{accountType};
            Uri uri = ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI);
            return Application.getInstance().getContentResolver().delete(uri, where, selectionArgs);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:deleteRawContactsByAccount():%s", StackTraceUtil.printStackTrace(e));
            return -1;
        }
    }

    /**
     * Deletes, as a sync adapter, raw contacts of the account type whose contact_id is either
     * contactId or 0. It returns true when at least one row was removed, and false when none was
     * removed or the call failed.
     */
    public static boolean deleteRawContactsByContactAndAccount(Long contactId, String accountType) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("account_type");
            builder.append(" = ?) AND ((");
            builder.append("contact_id");
            builder.append(" = ?) OR (");
            builder.append("contact_id");
            builder.append(" = ?))");
            String where = builder.toString();
            String[] selectionArgs = new String[]{accountType, Long.toString(contactId.longValue()), Long.toString(0)};
            Uri uri = ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI);
            return Application.getInstance().getContentResolver().delete(uri, where, selectionArgs) > 0;
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:deleteRawContactsByContactAndAccount():%s", StackTraceUtil.printStackTrace(e));
            return false;
        }
    }

    /**
     * Deletes data rows carrying mimeType for the contact whose data2 equals phoneNumber, which
     * matches how linkContactPhoneNumbersWithAccount stores numbers. Both contact_id placeholders
     * receive the same id, and the where clause filters only on mimetype, contact id and data2.
     */
    public static boolean deleteRawContactsPhoneNumberByContactAndAccount(Long contactId, String mimeType, String phoneNumber) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("mimetype");
            builder.append(" = ?) AND ((");
            builder.append("contact_id");
            builder.append(" = ?) OR (");
            builder.append("contact_id");
            builder.append(" = ?)) AND (");
            builder.append("data2");
            builder.append(" = ?)");
            String where = builder.toString();
            String[] selectionArgs = new String[]{mimeType, Long.toString(contactId.longValue()), Long.toString(contactId.longValue()), phoneNumber};
            Uri uri = ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI);
            return Application.getInstance().getContentResolver().delete(uri, where, selectionArgs) > 0;
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:deleteRawContactsPhoneNumberByContactAndAccount():%s", StackTraceUtil.printStackTrace(e));
            return false;
        }
    }

    /**
     * Collects the contact's numbers from data4 and skips rows where that value is empty. Each
     * number is paired with a label that Phone.getTypeLabel builds from the type in data2 and the
     * custom label in data3. LabeledPhoneNumber equality uses only the number, so two rows with
     * the same number keep the label read first.
     */
    public static Set<LabeledPhoneNumber> getContactLabeledE164PhoneNumbers(Long contactId) {
        Cursor cursor = null;
        Set<LabeledPhoneNumber> phoneNumbers = new HashSet<LabeledPhoneNumber>();
        try {
            String selection = String.format("%s = ?", "contact_id");
            String[] selectionArgs = new String[]{Long.toString(contactId.longValue())};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data4", "data2", "data3"}, selection, selectionArgs, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    String e164 = cursor.getString(0);
                    if(!CommonUtils.isNotEmpty(e164)) {
                        continue;
                    }

                    String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(Application.getInstance().getResources(), cursor.getInt(1), cursor.getString(2));
                    LabeledPhoneNumber labeledPhoneNumber = new LabeledPhoneNumber(label, e164);
                    phoneNumbers.add(labeledPhoneNumber);
                }
            }

            if(cursor == null) {
                return phoneNumbers;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getContactLabeledE164PhoneNumbers():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return phoneNumbers;
            }
        }

        cursor.close();
        return phoneNumbers;
    }

    /**
     * Returns the contact's distinct email addresses from data1 that pass
     * CommonUtils.isValidEmailPattern; other values are skipped without logging.
     */
    public static Set<String> getContactEmail(Long contactId) {
        Cursor cursor = null;
        Set<String> emails = new HashSet<String>();
        try {
            String[] projection = new String[]{"data1"};
            String selection = String.format("%s = ?", "contact_id");
            String[] selectionArgs = new String[]{Long.toString(contactId.longValue())};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    String email = cursor.getString(0);
                    if(!CommonUtils.isValidEmailPattern(email)) {
                        continue;
                    }

                    emails.add(email);
                }
            }

            if(cursor == null) {
                return emails;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getContactEmail():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return emails;
            }
        }

        cursor.close();
        return emails;
    }

    /**
     * Reads data2 from each data row of the contact that carries mimeType. For rows written by
     * linkContactPhoneNumbersWithAccount this is a phone number, and the set removes duplicates.
     */
    public static Set<String> getSyncAccountContactPhoneNumbers(Long contactId, String mimeType) {
        Cursor cursor = null;
        String column = "data2";
        Set<String> phoneNumbers = new HashSet<String>();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("contact_id");
            builder.append(" = ?) AND (");
            builder.append("mimetype");
            builder.append(" = ?)");
            String selection = builder.toString();
            String[] selectionArgs = new String[]{Long.toString(contactId.longValue()), mimeType};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{column}, selection, selectionArgs, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    phoneNumbers.add(cursor.getString(0));
                }
            }

            if(cursor == null) {
                return phoneNumbers;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getSyncAccountContactPhoneNumbers():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return phoneNumbers;
            }
        }

        cursor.close();
        return phoneNumbers;
    }

    /**
     * Appends caller_is_syncadapter=true to the URI; used by the account-scoped deletes and by
     * every operation in the linking batch.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    // first raw contact of the given contact that does not belong to the given account type
    private static Long getLinkingRawContactIdByContactId(Long contactId, String accountType) {
        // The query leaves out raw contacts of accountType itself, so the id found belongs to
        // another raw contact joined to the same contact, or stays null when there is none.
        String accountTypeColumn = "account_type";
        Cursor cursor = null;
        Long rawContactId = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("contact_id");
            builder.append(" = ?) AND (");
            builder.append(accountTypeColumn);
            builder.append(" != ?)");
            String selection = builder.toString();
            String[] selectionArgs = new String[]{Long.toString(contactId.longValue()), accountType};
            cursor = Application.getInstance().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id", accountTypeColumn}, selection, selectionArgs, null);
            if(cursor != null) {
                while(true) {
                    if(!cursor.moveToNext()) {
                        break;
                    }

                    // The first id wins; later rows are read but ignored, so the choice follows
                    // the provider's row order.
                    if(rawContactId != null) {
                        continue;
                    }

                    rawContactId = Long.valueOf(cursor.getLong(0));
                }
            }

            if(cursor == null) {
                return rawContactId;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getLinkingRawContactIdByContactId():%s", StackTraceUtil.printStackTrace(e));
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            // The finally above has already closed the cursor, so the method returns here without
            // reaching the second close.
            return rawContactId;
        }

        cursor.close();
        return rawContactId;
    }

    /**
     * Adds a raw contact under the given account, gives it a name row and one row per phone
     * number, and joins it to an existing raw contact of the same contact from another account. It
     * needs phoneNumbers and labels of equal size and such a raw contact to exist; otherwise it
     * returns false without writing. Errors from applyBatch propagate to the caller.
     */
    public static boolean linkContactPhoneNumbersWithAccount(Long contactId, List<String> phoneNumbers, List<String> labels, String displayName, String accountType, String accountName, String mimeType, String dataValue) throws Throwable {
        boolean linked = false;
        if(phoneNumbers.size() != labels.size()) {
            Logger.loge(null, "ContactsAccessor:linkContactPhoneNumberWithAccount():phoneNumbers and labels have different size!");
            return linked;
        }

        Long linkingRawContactId = ContactsAccessor.getLinkingRawContactIdByContactId(contactId, accountType);
        if(linkingRawContactId == null) {
            Logger.loge(null, "ContactsAccessor:linkContactPhoneNumberWithAccount():linkingRawContactId is null!");
            return linked;
        }

        // All operations run as one batch. Back references to index 0 resolve to the id produced
        // by the raw-contact insert, so that insert must stay first in the list.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI)).withValue("account_name", accountName).withValue("account_type", accountType).withValue("aggregation_mode", Integer.valueOf(2)).build());
        // The name row stores displayName in data1 for the new raw contact.
        operations.add(ContentProviderOperation.newInsert(ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI)).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", displayName).build());
        int i;
        // Two numbers, for example, produce five operations: raw contact, name, two data rows and
        // the aggregation exception. Each data row repeats dataValue in data1 and stores the
        // number and its label in data2 and data3.
        for(i = 0; true; ++i) {
            if(i >= phoneNumbers.size()) {
                break;
            }

            operations.add(ContentProviderOperation.newInsert(ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI)).withValueBackReference("raw_contact_id", 0).withValue("mimetype", mimeType).withValue("data1", dataValue).withValue("data2", phoneNumbers.get(i)).withValue("data3", labels.get(i)).build());
        }

        // keep the new raw contact joined with the existing one
        operations.add(ContentProviderOperation.newUpdate(ContactsAccessor.addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI)).withValueBackReference("raw_contact_id1", 0).withValue("raw_contact_id2", linkingRawContactId).withValue("type", Integer.valueOf(1)).build());
        // Success is judged only by the result array being non-empty, not by the counts in
        // individual results.
        ContentProviderResult[] results = Application.getInstance().getContentResolver().applyBatch("com.android.contacts", operations);
        if(results.length > 0) {
            linked = true;
        }

        return linked;
    }

    /**
     * Returns {trimmed display name, phone type label, contact id} for the first phone row
     * matching the number. It returns null when nothing matches or the query fails, and the name
     * column follows the current ContactsPreferences display order on each call.
     */
    public static Object[] lookupContactInfoByPhoneNumber(String phoneNumber) {
        Object[] contactInfo = null;
        Cursor cursor = null;
        try {
            cursor = ContactsAccessor.mContentResolver.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[]{ContactsPreferences.getInstance().isContactsDisplayOrderDefault() ? ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN : ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN, "data2", "data3", "contact_id"}, null, null, null);
            if(cursor != null && cursor.moveToNext()) {
                contactInfo = new Object[]{CommonUtils.trim(cursor.getString(0)), ContactsContract.CommonDataKinds.Phone.getTypeLabel(Application.getInstance().getResources(), cursor.getInt(1), cursor.getString(2)), Long.valueOf(cursor.getLong(3))};
            }

            if(cursor == null) {
                return contactInfo;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:lookupContactIdsByPhoneNumber():%s", StackTraceUtil.printStackTrace(e));
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            return contactInfo;
        }

        cursor.close();
        return contactInfo;
    }

    /**
     * Returns an open cursor over all phone rows with the shared projection, sorted by
     * times_contacted descending and then case-insensitively by the chosen display-name column.
     * The caller closes it; null means failure.
     */
    public static Cursor getTimesContactedOrderedContactsPhones(boolean displayOrderPrimary) {
        Cursor result = null;
        try {
            String sortOrder = String.format("%s DESC,LOWER(%s) ASC", "times_contacted", displayOrderPrimary ? ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN : ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN);
            return ContactsAccessor.mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsAccessor.getTimesContactedOrderedContactsPhones_projection, null, null, sortOrder);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:getTimesContactedOrderedDialableContacts():%s", StackTraceUtil.printStackTrace(e));
            return result;
        }
    }

    /**
     * Uses the same projection, sorted case-insensitively by name; ties between equal names are
     * broken by contact_id, which keeps each contact's phone rows adjacent. The caller closes the
     * cursor.
     */
    public static Cursor getOrderedContactsPhones(boolean displayOrderPrimary) {
        Cursor result = null;
        try {
            String sortOrder = String.format("LOWER(%s) ASC,%s ASC", displayOrderPrimary ? ContactsAccessor.DISPLAY_NAME_PRIMARY_COLUMN : ContactsAccessor.DISPLAY_NAME_ALTERNATIVE_COLUMN, "contact_id");
            return ContactsAccessor.mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsAccessor.getTimesContactedOrderedContactsPhones_projection, null, null, sortOrder);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:getTimesContactedOrderedDialableContacts():%s", StackTraceUtil.printStackTrace(e));
            return result;
        }
    }

    /**
     * Returns an open cursor over the contact's phone rows with the shared projection in the
     * provider's default order; the caller closes it, and null means failure.
     */
    public static Cursor getContactPhonesDetails(Long contactId, boolean displayOrderPrimary) {
        Cursor result = null;
        try {
            String selection = String.format("%s = ?", "contact_id");
            String[] selectionArgs = new String[]{Long.toString(contactId.longValue())};
            return ContactsAccessor.mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsAccessor.getTimesContactedOrderedContactsPhones_projection, selection, selectionArgs, null);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:getTimesContactedOrderedDialableContacts():%s", StackTraceUtil.printStackTrace(e));
            return result;
        }
    }

    /**
     * Inserts, in one batch, a raw contact with no account and the given custom ringtone, a
     * structured-name row and a phone row. The id returned is the first contact that the phone
     * lookup finds for e164Number afterwards, not one taken from the batch results; -1 means
     * failure or no match.
     */
    public static long createContact(StructuredNameData structuredNameData, String e164Number, boolean isMobile, String customRingtone) {
        long contactId = -1;
        try {
            Logger.logd(null, "ContactsAccessor.createContact():structuredNameData(%s),e164Number(%s),customRingtone(%s)", structuredNameData, e164Number, customRingtone);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // account_type and account_name are both written as null, so the raw contact is not
            // bound to any account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null).withValue("custom_ringtone", customRingtone).withValue("account_name", null).build());
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data4", structuredNameData.getPrefix()).withValue("data2", structuredNameData.getGivenName()).withValue("data3", structuredNameData.getFamilyName()).build());
            // The phone type written to data2 is 2 when isMobile is true and 12 otherwise.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", e164Number).withValue("data2", Integer.valueOf(!isMobile ? 12 : 2)).build());
            ContentProviderResult[] results = ContactsAccessor.mContentResolver.applyBatch("com.android.contacts", operations);
            if(results.length > 0) {
                Logger.logd(null, "ContactsAccessor.createContact():results(%s)", (Object[]) results);
                List<Long> contactIds = ContactsAccessor.lookupContactIdsByPhoneNumber(e164Number);
                if(contactIds.isEmpty()) {
                    Logger.loge(null, "ContactsAccessor:createContact():created contact not found");
                }
                else {
                    // With several contacts already holding this number, the first id in provider
                    // order is returned.
                    contactId = contactIds.get(0).longValue();
                }
            }
            else {
                Logger.loge(null, "ContactsAccessor:createContact():results(%s)", (Object[]) results);
            }
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:createContact():%s", StackTraceUtil.printStackTrace(e));
        }

        return contactId;
    }

    /**
     * Deletes the contact's raw contacts and data rows in one batch. It returns true when the
     * batch returns results, and false when it returns none or throws.
     */
    public static boolean deleteContact(long contactId) {
        boolean deleted = false;
        try {
            Logger.logd(null, "ContactsAccessor.deleteContact():deleting contactId(%s)", Long.valueOf(contactId));
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            String[] selectionArgs = new String[]{String.valueOf(contactId)};
            // Raw contacts go first, then data rows; every operation binds the same contact id.
            operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection("contact_id=?", selectionArgs).build());
            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("contact_id=?", selectionArgs).build());
            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("contact_id=?", selectionArgs).build());
            ContentProviderResult[] results = ContactsAccessor.mContentResolver.applyBatch("com.android.contacts", operations);
            if(results.length <= 0) {
                Logger.loge(null, "ContactsAccessor:deleteContact():contactId(%s),results(%s)", Long.valueOf(contactId), results);
                return false;
            }

            deleted = true;
            Logger.logd(null, "ContactsAccessor:deleteContact():contactId(%s),results(%s)", Long.valueOf(contactId), results);
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:deleteContact():contactId(%s):%s", Long.valueOf(contactId), StackTraceUtil.printStackTrace(e));
        }

        return deleted;
    }

    /**
     * Requires both read and write permission. A new name updates the contact's structured-name
     * row first, and the ringtone update runs only if that step produced results or no name was
     * given; the ringtone update's row count then decides the result. A null newRingtone is stored
     * as null in custom_ringtone.
     */
    public static boolean updateContact(long contactId, StructuredNameData newStructuredName, String newRingtone) {
        if(ContactsAccessor.hasNotContactsPermission("updateContact()", true, true)) {
            return false;
        }

        boolean nameUpdated = false;
        try {
            Logger.logd(null, "ContactsAccessor.updateContact():updating contactId(%s) with newStructuredName(%s) and newRingtone(%s)", Long.valueOf(contactId), newStructuredName, newRingtone);
            if(newStructuredName != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // The selection restricts the update to rows of the structured-name mimetype, so
                // other data rows of the contact are left alone.
                operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("contact_id=? AND mimetype=?", new String[]{String.valueOf(contactId), "vnd.android.cursor.item/name"}).withValue("data4", newStructuredName.mPrefix).withValue("data2", newStructuredName.mGivenName).withValue("data3", newStructuredName.mFamilyName).build());
                ContentProviderResult[] results = ContactsAccessor.mContentResolver.applyBatch("com.android.contacts", operations);
                if(results.length > 0) {
                    Logger.logd(null, "ContactsAccessor:updateContact(newStructuredName):contactId(%s):results(%s)", Long.valueOf(contactId), results);
                    nameUpdated = true;
                }
                else {
                    Logger.loge(null, "ContactsAccessor:updateContact(newStructuredName):contactId(%s),results(%s)", Long.valueOf(contactId), results);
                    nameUpdated = false;
                }
            }

            // the ringtone is updated only when there is no name to update or the name update succeeded
            if(newStructuredName == null || nameUpdated) {
                ContentValues values = new ContentValues();
                values.put("custom_ringtone", newRingtone);
                String where = String.format("%s = ?", "_id");
                String[] selectionArgs = new String[]{String.valueOf(contactId)};
                // The update targets the contacts table by _id, and success needs at least one
                // changed row.
                if(ContactsAccessor.mContentResolver.update(ContactsContract.Contacts.CONTENT_URI, values, where, selectionArgs) > 0) {
                    Logger.logd(null, "ContactsAccessor:updateContact(newRingtone):contactId(%s):SUCCESS", Long.valueOf(contactId));
                    return true;
                }

                Logger.loge(null, "ContactsAccessor:updateContact(newRingtone):contactId(%s):ERROR", Long.valueOf(contactId));
                return false;
            }
        }
        catch(Throwable e) {
            Logger.loge(null, "ContactsAccessor:updateContact():contactId(%s):%s", Long.valueOf(contactId), StackTraceUtil.printStackTrace(e));
        }

        // Reached when the name update gave no results, which returns false, or after a caught
        // exception, which reports whether the name step had succeeded.
        return nameUpdated;
    }

    /**
     * Reads the first structured-name row of the contact through the shared name projection. It
     * returns null for no row, no cursor, an unreadable row or a failure, and logs when no data
     * was built.
     */
    public static StructuredNameData getCurrentContactStructuredName(long contactId) {
        StructuredNameData data = null;
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[]{String.valueOf(contactId), "vnd.android.cursor.item/name"};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Data.CONTENT_URI, ContactsAccessor.getCurrentContactStructuredName_projection, "contact_id = ? AND mimetype = ?", selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()) {
                try {
                    data = new StructuredNameData(cursor);
                }
                catch(Throwable e) {
                    // an unreadable row is treated as missing data
                    data = null;
                }
            }

            if(data == null) {
                Logger.loge(null, "ContactsAccessor:getCurrentContactStructuredName(): no contact data found for contactId(%s)", Long.valueOf(contactId));
            }

            if(cursor == null) {
                return data;
            }
        }
        catch(Throwable e) {
            try {
                Logger.loge(null, "ContactsAccessor:getCurrentContactStructuredName():%s", StackTraceUtil.printStackTrace(e));
            }
            catch(Throwable e1) {
                if(cursor != null) {
                    cursor.close();
                }

                throw e1;
            }

            if(cursor == null) {
                return data;
            }
        }

        cursor.close();
        return data;
    }

    /**
     * Returns the raw custom_ringtone string for the contact, or null for missing permission, no
     * row or a failure; failures are not logged.
     */
    public static String getCurrentRingtone(long contactId) {
        if(ContactsAccessor.hasNotContactsPermission("getCurrentRingtone()", true, false)) {
            return null;
        }

        String ringtone = null;
        Cursor cursor = null;
        try {
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"custom_ringtone"}, "_id = ?", new String[]{String.valueOf(contactId)}, null);
            if(cursor != null && cursor.moveToFirst()) {
                ringtone = cursor.getString(0);
            }

            if(cursor == null) {
                return null;
            }
        }
        catch(Throwable e) {
            // on failure no ringtone is reported
            if(cursor == null) {
                return null;
            }
        }

        cursor.close();
        return ringtone;
    }

    /**
     * Returns times_contacted for the contact, or -1 for a null id, missing permission, no row or
     * a failure. The cursor is closed after the try however it ended.
     */
    public static int getContactTimesContacted(Long contactId) {
        int timesContacted = -1;
        if(contactId == null) {
            return timesContacted;
        }

        if(ContactsAccessor.hasNotContactsPermission("getContactTimesContacted()", true, false)) {
            return timesContacted;
        }

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"times_contacted"};
            String[] selectionArgs = new String[]{String.valueOf(contactId)};
            cursor = ContactsAccessor.mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, "_id = ?", selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()) {
                timesContacted = cursor.getInt(0);
            }
        }
        catch(Throwable e) {
            timesContacted = -1;
        }

        if(cursor != null) {
            cursor.close();
        }

        return timesContacted;
    }

    /**
     * Full-size variant; see getContactPhoto for the API-level handling.
     */
    public static Bitmap getDisplayPhoto(Context context, Long contactId) {
        return ContactsAccessor.getContactPhoto(context, contactId, true);
    }

    /**
     * Thumbnail variant that always uses the default photo stream overload.
     */
    public static Bitmap getThumbnailPhoto(Context context, Long contactId) {
        return ContactsAccessor.getContactPhoto(context, contactId, false);
    }

    /**
     * Opens the contact's photo stream and decodes it into a Bitmap. It returns null for a null
     * id, missing permission, no photo or any failure. High resolution uses the preferHighres
     * overload where API 14 is supported and otherwise the default overload, which thumbnails also
     * use.
     */
    private static Bitmap getContactPhoto(Context context, Long contactId, boolean highResolution) {
        Bitmap bitmap = null;
        if(contactId == null) {
            return null;
        }

        if(ContactsAccessor.hasNotContactsPermission("getContactPhoto()", true, false)) {
            return null;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.longValue());
        try {
            InputStream stream;
            if(highResolution) {
                if(ApiLevel.supports(14)) {
                    stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
                }
                else {
                    stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                }
            }
            else {
                stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            }

            if(stream != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                finally {
                    // Closing in finally keeps a decoding failure from leaving the stream open; a
                    // failure still ends as a null bitmap.
                    stream.close();
                }
            }
        }
        catch(Throwable e) {
            // no photo available
        }

        return bitmap;
    }

    /**
     * Looks up the contact's custom_ringtone through the given Context's resolver and parses it
     * into a Uri. It returns null for missing permission, a null id, no row, an empty value or a
     * failure.
     */
    public static Uri getContactRingtone(Context context, Long contactId) {
        if(ContactsAccessor.hasNotContactsPermission("getContactRingtone()", true, false)) {
            return null;
        }

        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{"_id", "custom_ringtone"};
        StringBuilder builder = new StringBuilder();
        builder.append("_id");
        builder.append("= ?");
        String selection = builder.toString();
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        if(contactId == null) {
            return null;
        }

        Uri ringtoneUri = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactsUri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToNext()) {
                // The column index is looked up by name, so it does not depend on where
                // custom_ringtone sits in the projection.
                String ringtone = cursor.getString(cursor.getColumnIndex("custom_ringtone"));
                if(CommonUtils.isNotEmpty(ringtone)) {
                    ringtoneUri = Uri.parse(ringtone);
                }
            }
        }
        catch(Exception e) {
            Logger.loge(null, "ContactsAccessor.getContactRingtone():%s", StackTraceUtil.printStackTrace(e));
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ringtoneUri;
    }

    /**
     * Pairs a label with a normalized number. Equality and hashCode use only the number, so a set
     * of these holds one entry per number, whatever the label.
     */
    public static class LabeledPhoneNumber {
        private final String mLabel;
        private final String mE164;

        public LabeledPhoneNumber(String label, String e164) {
            super();
            this.mLabel = label;
            this.mE164 = e164;
        }

        public boolean equals(Object other) {
            if(other == null || !(other instanceof LabeledPhoneNumber)) {
                return false;
            }

            return CommonUtils.equals(this.mE164, ((LabeledPhoneNumber)other).mE164);
        }

        public int hashCode() {
            return this.mE164.hashCode();
        }

        public String getLabel() {
            return this.mLabel;
        }

        public String getE164() {
            return this.mE164;
        }
    }

    /**
     * Name parts as stored in a structured-name row. Equality compares prefix, given name and
     * family name and ignores the display name, so a row read from the provider can match one
     * built from three strings.
     */
    public static class StructuredNameData {
        private String mPrefix;
        private String mGivenName;
        private String mFamilyName;
        private String mDisplayName;

        /**
         * Built by callers for comparing or writing; the display name stays null.
         */
        public StructuredNameData(String prefix, String givenName, String familyName) {
            super();
            this.mPrefix = prefix;
            this.mGivenName = givenName;
            this.mFamilyName = familyName;
            this.mDisplayName = null;
        }

        /**
         * Reads the columns in the order of getCurrentContactStructuredName_projection and turns
         * null name parts into empty strings, so a stored name with no prefix gives a prefix of
         * "". The display name is kept exactly as read, null included.
         */
        private StructuredNameData(Cursor cursor) throws Throwable {
            super();
            this.mPrefix = cursor.getString(0);
            if(this.mPrefix == null) {
                this.mPrefix = "";
            }

            this.mGivenName = cursor.getString(1);
            if(this.mGivenName == null) {
                this.mGivenName = "";
            }

            this.mFamilyName = cursor.getString(2);
            if(this.mFamilyName == null) {
                this.mFamilyName = "";
            }

            this.mDisplayName = cursor.getString(3);
        }

        public String getPrefix() {
            return this.mPrefix;
        }

        public String getGivenName() {
            return this.mGivenName;
        }

        public String getFamilyName() {
            return this.mFamilyName;
        }

        public String getDisplayName() {
            return this.mDisplayName;
        }

        public boolean equals(Object other) {
            boolean equal = false;
            if(other != null) {
                if(!(other instanceof StructuredNameData)) {
                }
                else if(CommonUtils.equals(this.mPrefix, ((StructuredNameData)other).mPrefix) && CommonUtils.equals(this.mGivenName, ((StructuredNameData)other).mGivenName) && CommonUtils.equals(this.mFamilyName, ((StructuredNameData)other).mFamilyName)) {
                    equal = true;
                }
            }

            return equal;
        }

        public String toString() {
            return String.format("[mPrefix(%s),mGivenName(%s),mFamilyName(%s),mDisplayName(%s)]", this.mPrefix, this.mGivenName, this.mFamilyName, this.mDisplayName);
        }
    }

    /**
     * Immutable row produced by getPhoneableContactsDataLastModifiedInRange; the private
     * constructor means only the enclosing class creates it.
     */
    public static class ContactLastModifiedData {
        final Long mContactId;
        final String mDisplayName;
        final Long mLastModified;

        private ContactLastModifiedData(Long contactId, String displayName, Long lastModified) {
            super();
            this.mContactId = contactId;
            this.mDisplayName = displayName;
            this.mLastModified = lastModified;
        }

        public Long getContactId() {
            return this.mContactId;
        }

        public String getDisplayName() {
            return this.mDisplayName;
        }

        public Long getLastModified() {
            return this.mLastModified;
        }
    }
}
