/*
 * Builds one phone entry of a device contact, either from a contacts Cursor row or from JSON, and
 * groups the contact's other numbers under it. fromCursor parses each number with libphonenumber
 * using Italy as the default region and keeps both the international and the E.164 form.
 * fromNumber and fromContactId query ContactsAccessor, pass each row through fromCursor and always
 * close the cursor. The matching methods store highlighted text that the isOpaque getters return,
 * and the nested comparator orders entries for a sorted list.
 */
package it.rentaria.mtalk.bean;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Pair;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import it.rentaria.commons.Application;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.contacts.ContactsPreferences;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CommonUtils.FormatRule;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDetail {

    /**
     * Stored in place of a type label that CommonUtils.isEmpty reports as empty.
     */
    public static final String EMPTY_LABEL = "";

    /**
     * Writes each persisted field under its own field name and nests each other detail through its
     * own toJSON, so the output mirrors the mOtherDetails tree; the two highlight fields are not
     * written.
     */
    public JSONObject toJSON() throws Throwable {
        final JSONObject json = new JSONObject();

        json.put("mHasHeader", mHasHeader);
        json.put("mContactId", mContactId);
        json.put("mDisplayNamePrimary", mDisplayNamePrimary);
        json.put("mDisplayNameAlternative", mDisplayNameAlternative);
        json.put("mNumberLabel", mNumberLabel);
        json.put("mTimesContacted", mTimesContacted);
        json.put("mFormattedNumber", mFormattedNumber);
        json.put("mCallableNumber", mCallableNumber);
        json.put("mKey", mKey);

        final JSONArray otherDetailsJsonArray = new JSONArray();
        for (final ContactDetail detail : mOtherDetails) {
            otherDetailsJsonArray.put(detail.toJSON());
        }
        json.put("mOtherDetails", otherDetailsJsonArray);

        return json;
    }

    /**
     * Reads back the keys that toJSON writes; the strict getters throw JSONException when a key is
     * missing, and that propagates to the caller. The highlight fields stay null.
     */
    public static ContactDetail fromJSON(final JSONObject json) throws Throwable {
        final ContactDetail contactDetail = new ContactDetail();

        contactDetail.mHasHeader = json.getBoolean("mHasHeader");
        contactDetail.mContactId = json.getLong("mContactId");
        contactDetail.mDisplayNamePrimary = json.getString("mDisplayNamePrimary");
        contactDetail.mDisplayNameAlternative = json.getString("mDisplayNameAlternative");
        contactDetail.mNumberLabel = json.getString("mNumberLabel");
        contactDetail.mTimesContacted = json.getInt("mTimesContacted");
        contactDetail.mFormattedNumber = json.getString("mFormattedNumber");
        contactDetail.mCallableNumber = json.getString("mCallableNumber");
        contactDetail.mKey = json.getString("mKey");

        final JSONArray otherDetailsJsonArray = json.getJSONArray("mOtherDetails");
        for (int i = 0; i < otherDetailsJsonArray.length(); i++) {
            // The recursion rebuilds nested details in their stored order.
            contactDetail.mOtherDetails.add(ContactDetail.fromJSON(otherDetailsJsonArray.getJSONObject(i)));
        }

        return contactDetail;
    }

    /**
     * Orders entries by uppercased display name, then by contact id, then puts an entry with a
     * header before one without. Any failure, such as a ClassCastException from an argument that
     * is not a ContactDetail, is logged and the pair is treated as equal.
     */
    public static class LexicographicContactDetailComparator<T> implements Comparator<T>, Serializable {

        public LexicographicContactDetailComparator() {
        }

        @Override
        public int compare(final Object contactLeft, final Object contactRight) {
            try {
                final ContactDetail left = (ContactDetail) contactLeft;
                final ContactDetail right = (ContactDetail) contactRight;
                int compareTo = CommonUtils.uppercase(left.getDisplayName()).compareTo(CommonUtils.uppercase(right.getDisplayName()));
                if (compareTo == 0) {
                    // With equal names, a null id on the left sorts the left entry first;
                    // otherwise a null id on the right sorts the left entry after it.
                    if (left.getContactId() == null) {
                        return -1;
                    } else if (right.getContactId() == null) {
                        return 1;
                    } else {

                        compareTo = Long.compare(left.getContactId(), right.getContactId());

                        // This covers the same contact listed once with a header and once without:
                        // the copy with the header gets -1 and comes first.
                        if (compareTo == 0 && left.hasHeader() != right.hasHeader()) {
                            return left.hasHeader() ? -1 : 1;
                        }
                    }
                }

                return compareTo;
            } catch (Throwable t) {
                Logger.loge(null, "LexicographicallyContactDetailComparator.compare():%s", StackTraceUtil.printStackTrace(t));
                return 0;
            }
        }

    };

    private Long mContactId;

    /**
     * Set to false by fromCursor and changed only through setHeader; the comparator uses it to
     * break ties between equal entries.
     */
    private boolean mHasHeader;

    private String mDisplayNamePrimary;

    private String mDisplayNameAlternative;

    private int mTimesContacted;

    /**
     * Further numbers of the same contact; getDetails returns this entry followed by them.
     */
    private final List<ContactDetail> mOtherDetails = new ArrayList<>();

    private String mNumberLabel;

    private String mFormattedNumber;

    /**
     * The E.164 form for a parsed number, or the raw string with spaces removed when it is a full
     * URI.
     */
    private String mCallableNumber;

    private String mKey;

    /**
     * Highlighted text set by onNumberFilterMatching or onDisplayNameMatching; it stays null until
     * one of them runs.
     */
    private CharSequence mFilterFormattedDisplayName;

    private CharSequence mFilterFormattedNumber;

    private static final PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

    private static final ContactsPreferences mContactsPreferences = ContactsPreferences.getInstance();

    /**
     * Instances come only from the static factories fromCursor, fromNumber, fromContactId and
     * fromJSON.
     */
    private ContactDetail() {
    }

    /**
     * Reads one row by column position: 0 is the id, 1 the times contacted, 2 and 3 the two names,
     * 4 the phone type, 6 the custom label and 5 the number. Returns null for a full URI when
     * managePstConversion is false, for a number libphonenumber rejects, or on any exception. The
     * cursor is neither moved nor closed here.
     */
    public static ContactDetail fromCursor(final Cursor cursor, boolean managePstConversion) {
        final ContactDetail contactDetail = new ContactDetail();

        try {
            final Resources resources = Application.getInstance().getResources();

            contactDetail.mHasHeader = false;
            contactDetail.mContactId = cursor.getLong(0);
            contactDetail.mDisplayNamePrimary = CommonUtils.trim(cursor.getString(2));
            contactDetail.mDisplayNameAlternative = CommonUtils.trim(cursor.getString(3));
            contactDetail.mTimesContacted = cursor.getInt(1);
            contactDetail.mNumberLabel = (String) Phone.getTypeLabel(resources, cursor.getInt(4),
                    cursor.getString(6));
            if (CommonUtils.isEmpty(contactDetail.mNumberLabel)) {
                contactDetail.mNumberLabel = ContactDetail.EMPTY_LABEL;
            }

            // A null number column throws here, and the catch then skips the row.
            String rawNumber = cursor.getString(5).replace(" ", "");

            if (PhoneNumbersUtils.isFullUri(rawNumber)) {
                if(managePstConversion) {
                    contactDetail.mFormattedNumber = rawNumber;
                    contactDetail.mCallableNumber = rawNumber;
                } else {
                    return null;
                }
            } else {
                // A number without a leading + is read as Italian; for example "0612345678", if
                // valid, gets the callable form "+390612345678".
                final PhoneNumber phoneNumber = mPhoneUtil.parse(rawNumber, "IT");
                if (!mPhoneUtil.isValidNumber(phoneNumber)) {
                    // SOMETIMES ANDROID CONTACTS CAN CONTAINS ALPHANUMERICS
                    if (Application.getInstance().isDeveloperMode()) {
                        Logger.loge(null, "ContactDetail():skip as rawNumber(%s) is not valid", rawNumber);
                    }
                    return null;
                }

                contactDetail.mFormattedNumber = mPhoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
                contactDetail.mCallableNumber = mPhoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
            }

            // The key is the contact id alone, so every number of one contact shares the same key.
            contactDetail.mKey = Long.toString(contactDetail.mContactId);

            // With these null, getFormattedDisplayName(true) and getFormattedNumber(true) return
            // null until a matching method runs.
            contactDetail.mFilterFormattedDisplayName = null;
            contactDetail.mFilterFormattedNumber = null;

            return contactDetail;
        } catch (Throwable t) {
            // skip malformed contacts
            return null;
        }
    }

    /**
     * Returns null without querying when read-contacts permission is missing. Only the first row
     * of the lookup is used, and full URIs are kept.
     */
    public static ContactDetail fromNumber(final String number) {
        Cursor cursor = null;
        try {
            if (PermissionsManager.getInstance().hasReadContactsPermissions()) {
                cursor = ContactsAccessor.getContactDetailsByPhoneNumber(number);
                if (cursor != null && cursor.moveToNext()) {
                    return ContactDetail.fromCursor(cursor, true);
                }
            }

            return null;
        } catch (Throwable t) {
            Logger.loge(null, "ContactDetail.fromNumber():%s", t.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns the first row into the main entry and attaches each later row whose callable number
     * has not been seen, so repeated numbers collapse into one. If the first row fails fromCursor,
     * null is returned even when later rows are valid.
     */
    public static ContactDetail fromContactId(final Long contactId) {
        Cursor cursor = null;
        try {
            cursor = ContactsAccessor.getContactPhonesDetails(contactId, ContactsPreferences.getInstance().isContactsSortOrderDefault());
            if (cursor != null && cursor.moveToNext()) {
                final Set<String> numbers = new HashSet<>();
                final ContactDetail contactDetail = ContactDetail.fromCursor(cursor, true);
                if (contactDetail != null) {
                    // Putting the main number in the set first keeps a later row with the same
                    // number out of mOtherDetails.
                    numbers.add(contactDetail.getCallableNumber());
                    while (cursor.moveToNext()) {
                        final ContactDetail detail = ContactDetail.fromCursor(cursor, true);
                        if (detail != null) {
                            // Don't add duplicates
                            if (!numbers.contains(detail.getCallableNumber())) {
                                numbers.add(detail.getCallableNumber());
                                contactDetail.addDetail(detail);
                            }
                        }
                    }
                    return contactDetail;
                }
            }
            return null;
        } catch (Throwable t) {
            Logger.loge(null, "ContactDetail.fromContactId():%s", t.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getContactId() {
        return mContactId;
    }

    public String getNumberLabel() {
        return mNumberLabel;
    }

    public int getTimesContacted() {
        return mTimesContacted;
    }

    /**
     * The display-order preference is read on each call, so changing it takes effect without
     * rebuilding entries.
     */
    public String getDisplayName() {
        return mContactsPreferences.isContactsDisplayOrderDefault() ? mDisplayNamePrimary : mDisplayNameAlternative;
    }

    public String getCallableNumber() {
        return mCallableNumber;
    }

    public String getFormattedNumber() {
        return mFormattedNumber;
    }

    /**
     * Returns the callable number only when PhoneNumbersUtils accepts it as an Italian landline,
     * and null otherwise.
     */
    public String getLandlineE614() {
        return PhoneNumbersUtils.isValidLandline(getCallableNumber(), "IT") ? getCallableNumber() : null;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * With isOpaque true this returns the stored highlight, which can be null; with false it
     * returns the plain display name.
     */
    public CharSequence getFormattedDisplayName(final boolean isOpaque) {
        return isOpaque ? mFilterFormattedDisplayName : getDisplayName();
    }

    /**
     * There is no plain fallback here: with isOpaque false the result is null.
     */
    public CharSequence getFormattedNumber(final boolean isOpaque) {
        return isOpaque ? mFilterFormattedNumber : null;
    }

    public void addDetail(final ContactDetail contactDetail) {
        mOtherDetails.add(contactDetail);
    }

    /**
     * Any error from FavouritesHandler is logged and reported as not a favourite.
     */
    public boolean isFavourite() {
        try {
            return FavouritesHandler.getInstance().isFavourite(this);
        } catch (Throwable t) {
            Logger.loge(this, "isFavourite():%s", StackTraceUtil.printStackTrace(t));
            return false;
        }
    }

    /**
     * A new list is built on each call, holding this entry first and then the other numbers, so
     * changing the returned list leaves mOtherDetails as it is.
     */
    public List<ContactDetail> getDetails() {
        final List<ContactDetail> details = new ArrayList<>();

        details.add(this);
        details.addAll(mOtherDetails);

        return details;
    }

    @Override
    public String toString() {
        return String.format("{mHasHeader(%b),mContactId(%s),mDisplayNamePrimary(%s),mDisplayNameAlternative(%s),mFormattedNumber(%s),mNumberLabel(%s),mOtherDetails(%s)}",
                mHasHeader, mContactId, mDisplayNamePrimary, mDisplayNameAlternative, mFormattedNumber, mNumberLabel, mOtherDetails);
    }

    /**
     * Highlights the matched range [start, end) of the formatted number.
     */
    public void onNumberFilterMatching(int start, int end) {
        // The name is reset to the plain display name so an earlier name highlight does not stay.
        // The range needs 0 <= start <= end <= length of the formatted number, or substring
        // throws; for "+39 06 1234" with start 4 and end 6 the result reads the label, " (", "+39
        // ", a coloured "06", " 1234" and ")".
        mFilterFormattedDisplayName = getFormattedDisplayName(false);

        //@formatter:off
        mFilterFormattedNumber = CommonUtils.getHtmlFormattedText(
                new FormatRule(String.format("%s (", mNumberLabel), false, false, null),
                new FormatRule(mFormattedNumber.substring(0, start), false, false, null),
                new FormatRule(mFormattedNumber.substring(start, end), false, false, "#B72B00"),
                new FormatRule(mFormattedNumber.substring(end), false, false, null),
                new FormatRule(")", false, false, null));
        //@formatter:on
    }

    /**
     * Pieces are joined in list order; a pair flagged true gets the highlight colour and the
     * rule's second flag set, and the others stay plain.
     */
    public void onDisplayNameMatching(List<Pair<Boolean, String>> formattedNameItems) {
        // getFormattedNumber(false) always returns null, so any earlier number highlight is
        // cleared.
        mFilterFormattedNumber = getFormattedNumber(false);

        FormatRule[] rules = new FormatRule[formattedNameItems.size()];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = formattedNameItems.get(i).first ? new FormatRule(formattedNameItems.get(i).second, false, true, "#B72B00") :
                    new FormatRule(formattedNameItems.get(i).second, false, false, null);
        }
        mFilterFormattedDisplayName = CommonUtils.getHtmlFormattedText(rules);
    }

    /**
     * When the trimmed name passes isNotEmptyStringStartingWithLetter, the title is its first
     * character uppercased, for example "mario" gives "M". Any other non-empty name, such as "3M",
     * gives "#", and an empty name is returned as it is.
     */
    public String getSectionTitle() {
        final String displayName = CommonUtils.trim(getDisplayName());
        if (CommonUtils.isNotEmptyStringStartingWithLetter(displayName)) {
            return CommonUtils.uppercase(displayName.substring(0, 1));
        } else {
            return !CommonUtils.isEmpty(displayName) ? "#" : displayName;
        }
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    /**
     * Changes only sorting through the comparator and the serialized mHasHeader value.
     */
    public void setHeader(boolean hasHeader) {
        mHasHeader = hasHeader;
    }

}
