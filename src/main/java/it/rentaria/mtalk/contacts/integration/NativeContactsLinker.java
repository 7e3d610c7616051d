/*
 * Background task that mirrors the valid phone numbers of native contacts into raw contacts owned
 * by the sync account type. A long sync, run while the stored completion flag is false, first
 * deletes every raw contact of that type. Each run then fetches phoneable contacts using the lower
 * and higher last-modified timestamps stored in ApplicationConfig, and processContact adds missing
 * numbers and deletes stale ones per contact. The timestamps are saved after each contact, so a
 * cancelled run keeps its progress. onPostExecute hands the processed count to the listener, while
 * onCancelled only switches the service back and drops the listener.
 */
package it.rentaria.mtalk.contacts.integration;

import it.rentaria.commons.Application;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsAsyncTask;
import it.rentaria.mtalk.protocol.MtalkServiceHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NativeContactsLinker extends ContactsAsyncTask {

	private static final boolean DEBUG = false;

	// Forces a full integration rebuild on every run
	private static final boolean FORCE_INTEGRATION_REBUILD = false;

	// Sync account strings
	private static final String mSyncAccountToken = Application.getInstance().getString(R.string.syncAccountToken);
	/**
	 * Filled with the phone label first and the formatted number second, as getFormattedLabel
	 * does.
	 */
	private static final String mSyncAccountLabelFormat = Application.getInstance().getString(R.string.syncAccountLabelFormat);
	private static final String mSyncAccountType = Application.getInstance().getString(R.string.syncAccountType);
	private static final String mSyncAccountName = Application.getInstance().getString(R.string.syncAccountName);
	/**
	 * Public so that other code can pick out the sync account's data rows by this MIME type.
	 */
	public static final String mSyncAccountMimeType = Application.getInstance().getString(R.string.syncAccountMimeType);

	private boolean mIsLongSync;
	/**
	 * True from construction until onPostExecute or onCancelled, so isLongSync reports false once
	 * the task has finished.
	 */
	private boolean mIsRunning;
	/**
	 * Integer.MIN_VALUE remains only when doInBackground throws, and the listener reads it as an
	 * error.
	 */
	private int mProcessedContacts;

	// Callback interface for major events
	public interface NativeContactsLinkerListener {
		void onLinkingComplete(int updatedContacts, boolean wasLongSync);
	}

	private NativeContactsLinkerListener mListener;


	public NativeContactsLinker(NativeContactsLinkerListener listener) {

		this.mListener = listener;
		// For example, once integration is disabled the completion flag is false, so the next
		// linker wipes and rebuilds everything.
		this.mIsLongSync = NativeContactsLinker.FORCE_INTEGRATION_REBUILD || !ApplicationConfig.getInstance().getNativeContactsLongSyncCompleted();
		this.mIsRunning = true;
		this.mProcessedContacts = Integer.MIN_VALUE;
	}

	public boolean isLongSync() {

		return this.mIsRunning && this.mIsLongSync;
	}

	private void cleanup() {
		this.mListener = null;
	}

	@Override
	protected void onPreExecute() {
		Logger.logd(this, "onPreExecute():mIsLongSync(%b)", this.mIsLongSync);

		// The foreground switch happens only for a long sync; setForegroundMode does nothing for
		// an incremental run.
		this.setForegroundMode(true);
	}

	private void setForegroundMode(boolean enabled) {
		try {
			if(this.mIsLongSync) {
				MtalkServiceHandler.getInstance().start("NativeContactsLinker.setForegroundMode", enabled
						? "ACTION_FOREGROUND_CONTACTS_SYNC"
						: "ACTION_BACKGROUND", null);
			}
		}
		catch(Throwable ex) {
			Logger.loge(this, "setForegroundMode():%s", StackTraceUtil.printStackTrace(ex));
		}
	}

	@Override
	protected void onPostExecute(Object result) {

		try {
			this.mIsRunning = false;

			this.setForegroundMode(false);
			if(this.mIsLongSync) {
				// Once set, later linkers run incrementally without the wipe.
				ApplicationConfig.getInstance().setNativeContactsLongSyncCompleted(true);
			}

			if(this.mListener != null) {
				this.mListener.onLinkingComplete(this.mProcessedContacts, this.mIsLongSync);
			}
		}
		catch(Throwable ex) {
			Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(ex));
		}

		// Outside the try, so the listener is dropped even if the callback throws.
		this.cleanup();
	}

	@Override
	protected void onCancelled(Object result) {
		this.mIsRunning = false;

		this.setForegroundMode(false);
		this.cleanup();
	}

	@Override
	protected Object doInBackground(Void... parameters) {

		try {
			long syncStart = System.currentTimeMillis();

			if(this.isCancelled()) {
				// Each isCancelled check between costly steps makes the task stop early; since the
				// task is cancelled, onCancelled then runs instead of onPostExecute.
				return null;
			}

			if(this.mIsLongSync) {

				// Force full cleanup
				int deletedRawContacts = ContactsAccessor.deleteRawContactsByAccount(NativeContactsLinker.mSyncAccountType);
				Logger.logd(this, "doInBackground():deleteRawContactsByAccount(%d)", deletedRawContacts);
			}

			if(this.isCancelled()) {
				return null;
			}

			ApplicationConfig applicationConfig = ApplicationConfig.getInstance();

			long lowerLastModified = applicationConfig.getNativeContactsLowerLastModifiedTimestamp();
			long higherLastModified = applicationConfig.getNativeContactsHigherLastModifiedTimestamp();
			int lastCount = applicationConfig.getNativeContactsLastCount();

			Logger.logd(this, "doInBackground():nativeContactsLowerLastModified(%s),nativeContactsHigherLastModified(%s),nativeContactsLastCount(%d)",
					CommonUtils.getLocalizedFormattedTime(lowerLastModified, true),
					CommonUtils.getLocalizedFormattedTime(higherLastModified, true),
					lastCount);

			int currentCount = ContactsAccessor.getPhoneableContactsCount();
			if(this.isCancelled()) {
				return null;
			}

			// A stored -1 means no baseline, so the current count is used and no decrease can be
			// reported this run.
			if(lastCount == -1) {
				lastCount = currentCount;
			}
			// Saved before the scan, so the next run compares against this count even if this one
			// is cancelled.
			applicationConfig.setNativeContactsLastCount(currentCount);

			List<ContactsAccessor.ContactLastModifiedData> contactsData = ContactsAccessor.getPhoneableContactsDataLastModifiedInRange(lowerLastModified, higherLastModified);
			if(this.isCancelled()) {
				return null;
			}

			int processedContacts = 0;
			int count = contactsData.size();
			for(int i = 0; i < count; i++) {
				if(this.isCancelled()) {
					return null;
				}

				// Process contact data elements
				ContactsAccessor.ContactLastModifiedData contactData = contactsData.get(i);

				// Detect phone number insertions, deletions and modifications
				long newHigherLastModified = processContact(contactData);

				// Refresh lower timestamp to not scan all the phonebook for deletions
				if(lowerLastModified == -1L || contactData.getLastModified() < lowerLastModified) {

					// Saved at once so a cancelled run keeps the lowest timestamp it reached.
					lowerLastModified = contactData.getLastModified();
					applicationConfig.setNativeContactsLowerLastModifiedTimestamp(lowerLastModified);
				}

				// processContact returns the contact's own timestamp when it wrote nothing, so a
				// different value marks the contact as processed.
				if(newHigherLastModified != contactData.getLastModified()) {

					processedContacts++;

					if(newHigherLastModified < higherLastModified) {
						Logger.logw(this, "doInBackground():unexpected newHigherLastModified(%s) and  oldHigherLastModified(%s)",
								CommonUtils.getLocalizedFormattedTime(newHigherLastModified, true),
								CommonUtils.getLocalizedFormattedTime(higherLastModified, true));
					}
				}

				// After a write the new value includes the timestamp bump caused by that write.
				if(higherLastModified < newHigherLastModified) {
					higherLastModified = newHigherLastModified;
					applicationConfig.setNativeContactsHigherLastModifiedTimestamp(higherLastModified);
				}
			}

			if(this.isCancelled()) {
				return null;
			}

			if(!NativeContactsLinker.FORCE_INTEGRATION_REBUILD) {

				// Nothing processed but fewer phoneable contacts: report the decrease as a negative count
				if(processedContacts == 0 && currentCount < lastCount) {

					// For example, lastCount 120, current 115 and nothing processed gives -5.
					processedContacts = -(lastCount - currentCount);
				}
			}

			Logger.logd(this, "doInBackground():processedContacts(%d/%d),elapsedSec(%d)", processedContacts, contactsData.size(), (System.currentTimeMillis() - syncStart) / 1000);
			this.mProcessedContacts = processedContacts;
		}
		catch(Throwable ex) {
			Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(ex));
		}

		return null;
	}

	/**
	 * Numbers starting with +39 use national format and others use the general formatter, both
	 * with IT as the region. A non-empty label is combined with the number through the label
	 * format.
	 */
	private String getFormattedLabel(ContactsAccessor.LabeledPhoneNumber phoneNumber) {

		String label = phoneNumber.getLabel();

		String formattedPhoneNumber;
		if(phoneNumber.getE164().startsWith("+39")) {
			formattedPhoneNumber = PhoneNumbersUtils.getFormattedPhoneNumberInNationalFormat(phoneNumber.getE164(), "IT");
		}
		else {
			formattedPhoneNumber = PhoneNumbersUtils.getFormattedPhoneNumber(phoneNumber.getE164(), "IT");
		}

		return (!CommonUtils.isEmpty(label)) ? String.format(NativeContactsLinker.mSyncAccountLabelFormat, label, formattedPhoneNumber) : formattedPhoneNumber;
	}

	/**
	 * Returns the contact's last-modified timestamp, re-read and raised after any successful
	 * write, so the caller can tell whether anything changed.
	 */
	private long processContact(ContactsAccessor.ContactLastModifiedData contactData) throws Throwable {

		// Detect phone number insertions and modifications
		Set<ContactsAccessor.LabeledPhoneNumber> nativePhoneNumbers = ContactsAccessor.getContactLabeledE164PhoneNumbers(contactData.getContactId());
		// The numbers already stored on the sync account's rows for this contact.
		Set<String> mtalkPhoneNumbers = ContactsAccessor.getSyncAccountContactPhoneNumbers(contactData.getContactId(), NativeContactsLinker.mSyncAccountMimeType);

		// Drop invalid phone numbers
		Iterator<ContactsAccessor.LabeledPhoneNumber> iterator = nativePhoneNumbers.iterator();
		while(iterator.hasNext()) {

			ContactsAccessor.LabeledPhoneNumber nativePhoneNumber = iterator.next();

			String e164 = nativePhoneNumber.getE164();
			// Empty numbers and numbers that fail validation with IT as the region are not linked.
			if(CommonUtils.isEmpty(e164) || !PhoneNumbersUtils.isValidPhoneNumber(e164, "IT")) {

				iterator.remove();
			}
		}

		// Taken before linked numbers are removed, to tell a contact with no valid numbers from
		// one whose numbers are all already linked.
		boolean hasNativePhoneNumbers = (nativePhoneNumbers.size() > 0) ? true : false;

		// Remove already linked phone numbers from both sets: mtalkPhoneNumbers is left with the sync account numbers no longer in the contact
		iterator = nativePhoneNumbers.iterator();
		while(iterator.hasNext()) {

			ContactsAccessor.LabeledPhoneNumber nativePhoneNumber = iterator.next();
			if(mtalkPhoneNumbers.remove(nativePhoneNumber.getE164())) {
				iterator.remove();
			}
		}

		boolean success = false;

		// What remains here are valid numbers not yet linked. phoneNumbers and labels are built in
		// the same order, so index i of each refers to one number.
		if(nativePhoneNumbers.size() > 0) {

			List<String> phoneNumbers = new ArrayList<String>();
			List<String> labels = new ArrayList<String>();

			for(ContactsAccessor.LabeledPhoneNumber labeledPhoneNumber : nativePhoneNumbers) {
				phoneNumbers.add(labeledPhoneNumber.getE164());
				labels.add(this.getFormattedLabel(labeledPhoneNumber));
			}

			boolean updated = ContactsAccessor.linkContactPhoneNumbersWithAccount(contactData.getContactId(),
					phoneNumbers,
					labels,
					contactData.getDisplayName(),
					NativeContactsLinker.mSyncAccountType,
					NativeContactsLinker.mSyncAccountName,
					NativeContactsLinker.mSyncAccountMimeType,
					NativeContactsLinker.mSyncAccountToken);
			if(updated) {
				success = true;
			}
		}

		if(mtalkPhoneNumbers.size() > 0) {

			if(!hasNativePhoneNumbers) {
				// No valid phone numbers left: drop the whole sync account raw contact
				boolean deleted = ContactsAccessor.deleteRawContactsByContactAndAccount(contactData.getContactId(), NativeContactsLinker.mSyncAccountType);
				if(deleted) {
					success = true;
				}
			}
			else {
				// The contact still has valid numbers, so only the stale numbers are deleted one
				// by one.
				for(String mtalkPhoneNumber : mtalkPhoneNumbers) {

					boolean deleted = ContactsAccessor.deleteRawContactsPhoneNumberByContactAndAccount(contactData.getContactId(), NativeContactsLinker.mSyncAccountMimeType, mtalkPhoneNumber);
					if(deleted) {
						success = true;
					}
				}
			}
		}

		// Math.max keeps the result from going below the timestamp the contact was fetched with.
		return (success) ? Math.max(contactData.getLastModified(), ContactsAccessor.getContactLastModified(contactData.getContactId())) : contactData.getLastModified();
	}
}
