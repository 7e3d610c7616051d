/*
 * Keeps one process-wide copy of the loaded contacts and starts the background tasks that rebuild
 * or filter it. Only one task runs at a time, held in mTask. A reload asked for while a task runs
 * is remembered in mReloadPending and started when that task completes or a filter is cancelled.
 * Permission, provisioning, call, preference and phonebook events all funnel into
 * buildContactList. Its public reads and listener changes are checked to run on the main thread.
 */
package it.rentaria.mtalk.contacts;

import it.rentaria.commons.Application;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.contacts.ContactsPreferences;
import it.rentaria.commons.contacts.ContactsPreferences.ContactsPreferencesObserver;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsFilterTask.ContactsFilterListener;
import it.rentaria.mtalk.contacts.ContactsFilterTask.ContactsFilterOutput;
import it.rentaria.mtalk.contacts.ContactsLoaderTask.ContactsLoaderListener;
import it.rentaria.mtalk.contacts.ContactsLoaderTask.ContactsLoaderOutput;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactsManager implements ContactsPreferencesObserver, ContactsLoaderListener, ContactsFilterListener {
	/**
	 * The holder class delays creating the instance until the first getInstance call, and that
	 * constructor starts the first load.
	 */
	private static class SingletonHolder {
		public static final ContactsManager INSTANCE = new ContactsManager();
	}

	public interface ContactsManagerListener {
		void onContactsChanged();
	}

	public static ContactsManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private final List<ContactsManagerListener> mListeners = new ArrayList<ContactsManagerListener>();
	/**
	 * Replaced whole by each successful load rather than updated, so lists fetched earlier keep
	 * the old contents.
	 */
	private ContactsLoaderOutput mContacts = new ContactsLoaderOutput();
	/**
	 * Permission state recorded when the app last went to the background; compared on return to
	 * foreground.
	 */
	private boolean mHasContactsPermissionsOnBackground;
	/**
	 * Either a loader or a filter task; while non-null, buildContactList and applyFilter defer or
	 * skip work.
	 */
	private ContactsAsyncTask mTask;
	/**
	 * Set when a load was requested while mTask was busy, and cleared when a load actually begins.
	 */
	private boolean mReloadPending;

	private ContactsManager() {
		// Registered before the first load, so a preference change during that load is deferred as
		// a pending reload.
		ContactsPreferences.getInstance().registerObserver(this);
			
		mHasContactsPermissionsOnBackground = PermissionsManager.getInstance().hasReadContactsPermissions();

		buildContactList();
	}

	public void onShutdown() {
		ContactsPreferences.getInstance().unregisterObserver(this);

		clearPendingTask();

		mListeners.clear();
		mContacts.clear();
	}

	public void registerListener(final ContactsManagerListener listener) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to calling registerListener out of main thread");
		}

		// Null and already-registered listeners are ignored, so each listener is told at most once
		// per change.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterListener(final ContactsManagerListener listener) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to calling unregisterListener out of main thread");
		}

		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	public void applyFilter(final ContactsFilter filter, final ContactsFilterListener listener) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to calling applyFilter out of main thread");
		}

		final boolean hasPendingFilterTask = hasPendingFilterTask();
	
		// Repeating the pending filter does nothing. A different filter goes on, and
		// clearPendingTask cancels the older one before the new one starts.
		if (hasPendingFilterTask && CommonUtils.equals(((ContactsFilterTask) mTask).getFilter(), filter)) {
			Logger.logw(this, "applyFilter():skipped as the same request is pending");
			return;
		}

		// While the loader runs, the filter is dropped without calling the listener; the caller
		// has to ask again.
		if (mTask != null && !hasPendingFilterTask) {
			Logger.logw(this, "applyFilter():skipped as build contact list is in progress => re-call it later");
			return;
		}

		clearPendingTask();
	
		mTask = new ContactsFilterTask(filter, this, listener);
		mTask.parallelRun();
	}

	public void applyFilterCancel() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to calling applyFilterCancel out of main thread");
		}

		final boolean hasPendingFilterTask = hasPendingFilterTask();

		// Only filter tasks are cancelled here; a running loader is left alone.
		if (hasPendingFilterTask) {
			clearPendingTask();

			// Runs the reload that was deferred while the filter occupied mTask.
			if (mReloadPending) {
				buildContactList();
			}
		}
	}

	public List<ContactDetail> getContactsDetails() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to getContactsDetails outside main thread");
		}

		// Returns the list held by the current result; a later load swaps in new lists rather than
		// changing this one.
		return mContacts.getContactsDetails();
	}

	public List<ContactDetail> getAggregateContacts() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to getAggregateContacts outside main thread");
		}

		return mContacts.getAggregateContacts();
	}

	public Map<Long, ContactDetail> getAggregateContactsById() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to getAggregateContactsById outside main thread");
		}

		return mContacts.getAggregateContactsById();
	}

	public boolean hasPendingFilterTask() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to calling hasPendingFilterTask out of main thread");
		}

		return mTask != null && mTask instanceof ContactsFilterTask;
	}

	private void clearPendingTask() {
		if (mTask != null) {
			// The reference is dropped at once, so buildContactList can start a new task without
			// waiting for the cancelled one.
			mTask.cancel(true);
			mTask = null;
		}
	}

	private void notifyListeners() {
		for (final ContactsManagerListener listener : mListeners) {
			// One listener's failure does not keep the others from being told.
			try { listener.onContactsChanged(); }
			catch (Throwable t) { Logger.loge(this, "notifyListeners():%s", StackTraceUtil.printStackTrace(t)); }
		}
	}

	public void onNeedfulPermissionsGot() {
		buildContactList();
	}

	/**
	 * Returns early while any task occupies mTask and retries once that task completes. Loading
	 * needs provisioning, read-contacts permission and no active call.
	 */
	private void buildContactList() {
		try {
			if (mTask != null) {
				if (mTask instanceof ContactsLoaderTask) {
					Logger.logw(this, "buildContactList():skipped ContactsLoaderTask it is already in progress");
				} else {
					Logger.logw(this, "buildContactList():skipped we're filtering current contacts");
				}

				mReloadPending = true;
				return;
			}

			// Cleared here because this call now serves the deferred request. If the checks below
			// skip loading, nothing is retried until another event calls in.
			mReloadPending = false;

			final ProfileHandler profileHandler = ProfileHandler.getInstance();
			if (profileHandler.isProvisioned()) {
				// With no permission or during a call, the old contacts are kept and listeners are
				// not told.
				if (PermissionsManager.getInstance().hasReadContactsPermissions() && !CallManager.getInstance().hasCall()) {
					mTask = new ContactsLoaderTask(this);
					mTask.parallelRun();
				} else {
					Logger.loge(this, "buildContactList():skip due to missing permissions!");
				}
			} else {
				// When not provisioned, the stored contacts are emptied and listeners told, so
				// views show no contacts.
				mContacts.clear();

				Logger.logw(this, "buildContactList():skipped as not still provisioned");
							
				notifyListeners();
			}
		} catch (final Throwable e) {
			Logger.loge(this, "buildContactList():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	public void onProvisioningStatusChanged() throws Throwable {
		CommonUtils.enforceMainThread(this.getClass(), "onProvisioningStatusChanged");

		buildContactList();
	}

	public void onPhonebookChanged() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			Logger.loge(this, "onPhonebookChanged()=>skip as out of main thread");
			
			throw new IllegalAccessException("Unable to onPhonebookChanged outside main thread");
		}

		Logger.logd(this, "onPhonebookChanged()=>goAhead");

		buildContactList();
	}

	@Override
	public void onContactsPreferencesChanged() {
		buildContactList();
	}

	@Override
	public void onContactsLoaderComplete(final ContactsLoaderOutput result) {
		// Null means the loader was cancelled or failed. The previous contacts stay in place and
		// listeners are not notified.
		final boolean error = (result == null);

		// Freed before the pending-reload check, so buildContactList below can start a new loader.
		mTask = null;

		Logger.logd(this, "onContactsLoaderComplete():error(%b)", error);

		if (!error) {
			Logger.logd(this, "onContactsLoaderComplete():got contactsDetails(%d)",
					result.getContactsDetails().size());

			ApplicationConfig config = ApplicationConfig.getInstance();
			// The counter comes from a separate query, not from the size of the result just
			// loaded.
			config.setPhonableContactsCounter(ContactsAccessor.getPhoneableContactsCount());

			mContacts = result;

			notifyListeners();
		}

		if (mReloadPending) {
			buildContactList();
		}
	}

	@Override
	public void onContactsFilterComplete(final ContactsFilter filter, final ContactsFilterOutput result, final Object userData) {
		// userData must be the ContactsFilterListener given to applyFilter; any other type makes
		// the cast throw.
		mTask = null;
		
		((ContactsFilterListener) userData).onContactsFilterComplete(filter, result, null);

		if (mReloadPending) {
			buildContactList();
		}
	}

	public void onAppForegroundStatusChanged() {
		if (Application.getInstance().isInForeground()) {
			// Loads once when permission was missing on going to background and is granted on
			// return. The flag then stops later foreground events from loading again.
			if (!mHasContactsPermissionsOnBackground) {
				if (PermissionsManager.getInstance().hasReadContactsPermissions()) {
					buildContactList();

					mHasContactsPermissionsOnBackground = true;
				}
			}
		} else {
			mHasContactsPermissionsOnBackground = PermissionsManager.getInstance().hasReadContactsPermissions();
		}
	}

	public void onCallStatusChanged() throws Throwable {
		if (CallManager.getInstance().hasCall()) {
			// A call cancels any running task without marking a reload as pending. After the call,
			// a load starts only if no aggregate contacts are held; with 40 already held, nothing
			// reloads.
			clearPendingTask();
		} else {
			if (mContacts != null && mContacts.getAggregateContacts().isEmpty()) {
				buildContactList();
			}
		}
	}
}
