/*
 * Loads the phonebook's callable numbers on a background thread and groups them per contact. The
 * loop in doInBackground drops repeated numbers of the same contact, keeps every other row in a
 * flat list, and merges each run of adjacent rows with the same contact id into the first detail
 * of that run. The three collections are packed into a ContactsLoaderOutput and handed to the
 * listener in onPostExecute. A cancelled or failed run returns null. The listener reference is
 * dropped after delivery or cancellation.
 */
package it.rentaria.mtalk.contacts;

import android.database.Cursor;
import android.os.SystemClock;

import androidx.collection.LongSparseArray;

import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.contacts.ContactsPreferences;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.ContactDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsLoaderTask extends ContactsAsyncTask {
	/**
	 * Holds the flat list of callable details, one aggregate detail per contact run, and that
	 * aggregate indexed by contact id. The no-argument form starts with empty containers, so
	 * callers can read it before any load finishes.
	 */
	public static class ContactsLoaderOutput {
		private final List<ContactDetail> mContactsDetails;
		private final List<ContactDetail> mAggregateContacts;
		private final Map<Long, ContactDetail> mAggregateContactsById;

		public ContactsLoaderOutput() {
			mContactsDetails = new ArrayList<ContactDetail>();
			mAggregateContacts = new ArrayList<ContactDetail>();
			mAggregateContactsById = new HashMap<Long, ContactDetail>();
		}

		public ContactsLoaderOutput(final List<ContactDetail> contactsDetails,
				final List<ContactDetail> aggregateContacts,
				final Map<Long, ContactDetail> aggregateContactsById) {
			this.mContactsDetails = contactsDetails;
			this.mAggregateContacts = aggregateContacts;
			this.mAggregateContactsById = aggregateContactsById;
		}

		public List<ContactDetail> getContactsDetails() {
			return mContactsDetails;
		}

		public List<ContactDetail> getAggregateContacts() {
			return mAggregateContacts;
		}

		public Map<Long, ContactDetail> getAggregateContactsById() {
			return mAggregateContactsById;
		}

		/**
		 * Empties the three containers in place, so anyone holding these same list or map objects
		 * sees them emptied too.
		 */
		public void clear() {
			mContactsDetails.clear();
			mAggregateContacts.clear();
			mAggregateContactsById.clear();
		}
	}

	public interface ContactsLoaderListener {
		void onContactsLoaderComplete(ContactsLoaderOutput result);
	}

	private ContactsLoaderListener mListener;

	@SuppressWarnings("unused")
	private ContactsLoaderTask() {
	}

	ContactsLoaderTask(final ContactsLoaderListener listener) throws Throwable {
		this.mListener = listener;
	}

	private void cleanup() {
		mListener = null;
	}

	@Override
	protected void onPostExecute(final Object result) {
		try {
			if (mListener != null) {
				mListener.onContactsLoaderComplete((ContactsLoaderOutput) result);
			}
		} catch (final Throwable e) {
			Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(e));
		}

		// Drops the listener, so this task gives no later callback to its owner.
		cleanup();
	}

	@Override
	protected void onCancelled(final Object result) {
		cleanup();
	}

	@Override
	protected Object doInBackground(final Void... params) {
		// Foreground priority makes this load compete with UI work rather than idle behind it.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

		Cursor phonesCursor = null;
		LongSparseArray<Set<String>> map = null;

		List<ContactDetail> detailsList = new ArrayList<ContactDetail>();
		List<ContactDetail> aggregateContacts = new ArrayList<ContactDetail>();
		Map<Long, ContactDetail> aggregateContactsById = new HashMap<Long, ContactDetail>();

		final long startTime = SystemClock.elapsedRealtime();
		if (isCancelled()) {
			return null;
		}

		try {
			// The sort preference is read on each run, so a reload picks up a changed sort order.
			phonesCursor = ContactsAccessor
					.getOrderedContactsPhones(ContactsPreferences.getInstance().isContactsSortOrderDefault());
			// Maps each contact id to the numbers already kept for it, to find repeats across
			// rows.
			map = new LongSparseArray<Set<String>>();
			ContactDetail previousDetail = null;
		
			if (phonesCursor != null) {
				Logger.logd(this, "doInBackground():got phonesCursor(%d)", phonesCursor.getCount());
			
				while (phonesCursor.moveToNext()) {
					// Cancellation is checked per row, so a long cursor stops early and no result
					// is delivered.
					if (isCancelled()) {
						return null;
					}

					final ContactDetail detail = ContactDetail.fromCursor(phonesCursor, false);
				
					if (detail != null) {
						Set<String> set = map.get(detail.getContactId());
						// Example rows (1,"111"), (1,"111"), (1,"222"), (2,"333") give three
						// entries in detailsList, since the second row is skipped here. They give
						// two aggregates: contact 1 with "222" merged in, and contact 2.
						if (set != null && set.contains(detail.getCallableNumber())) {
							continue;
						}
					
						detailsList.add(detail);

						if (set == null) {
							set = new HashSet<String>();
							map.put(detail.getContactId(), set);
						}

						set.add(detail.getCallableNumber());
					
						// Only adjacent rows are merged. If one contact's rows are split by
						// another contact, it gets a second aggregate entry, and that later entry
						// replaces the earlier one in aggregateContactsById.
						if (previousDetail == null || CommonUtils.doesNotEqual(previousDetail.getContactId(), detail.getContactId())) {
							aggregateContacts.add(detail);
							aggregateContactsById.put(detail.getContactId(), detail);
						
							previousDetail = detail;
						} else {
							previousDetail.addDetail(detail);
						}
					}
				}
			}

			if (isCancelled()) {
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			final ContactsLoaderOutput result = new ContactsLoaderOutput(detailsList, aggregateContacts,
					aggregateContactsById);

			return result;
		} catch (final Throwable e) {
			Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e));
		} finally {
			Logger.logd(this, "doInBackground():took %d ms", (SystemClock.elapsedRealtime() - startTime));
			// Runs on every exit path, including the early cancellation returns, so the cursor is
			// never left open.
			if (phonesCursor != null) {
				phonesCursor.close();
			}

			if (map != null) {
				map.clear();
			}
		}

		return null;
	}
}
