/*
 * Keeps one process-wide observer of the phonebook and uses it to drive the linking of native
 * contacts to the app's sync account. checkForIntegration reads the provisioning state and the
 * phonebook-integration setting. If both allow it, it creates the sync account and starts a
 * NativeContactsLinker. Otherwise it removes the account and resets the incremental counters kept
 * in ApplicationConfig. The running linker is held in mTask until onLinkingComplete or
 * clearPendingTask drops it, so at most one linker runs at a time. Each contacts change reaches
 * onChange, which may start a linker and also starts a PhonebookChangesChecker that tells
 * ContactsManager and FavouritesHandler when the phoneable-contacts count has moved. Call status
 * changes stop the linker while a call is up and start it again through checkForIntegration once
 * the call ends with a sync pending.
 */
package it.rentaria.mtalk.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.integration.NativeContactsLinker;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;

public class NativeContactsIntegrationHandler extends ContentObserver implements NativeContactsLinker.NativeContactsLinkerListener {

	// Native contacts integration requires API level 18 (Android 4.3, JELLY_BEAN_MR2)
	private static final boolean mHasNativeContactsHandler = ApiLevel.supports(18);


	/**
	 * Non-null exactly while a linker is pending or running. The linker's onCancelled never calls
	 * back, so clearPendingTask must null this itself.
	 */
	private NativeContactsLinker mTask;
	/**
	 * Non-null while a count check runs, so a burst of onChange calls starts only one check;
	 * onPostExecute resets it.
	 */
	private PhonebookChangesChecker mPhonebookChangesChecker;

	/**
	 * Set only by setSyncAccountEnabled and false at start, so onChange starts no linker until
	 * checkForIntegration has enabled integration in this process.
	 */
	private boolean mHasSyncAccount = false;
	private boolean mContactsObserverRegistered = false;

	/**
	 * IdleSyncPending is the only value that restarts work. Idle does nothing and InCall cancels
	 * the linker.
	 */
	public enum InCallStatus {
		InCall,
		Idle,
		IdleSyncPending
	}

	private NativeContactsIntegrationHandler() {

		// Building the observer on the main-thread handler makes onChange run on the main thread,
		// the same thread the enforceMainThread checks require for mTask.
		super(Application.getInstance().getMainThreadHandler());

		// This may do nothing if the profile is not yet provisioned or permissions are missing.
		// onNeedfulPermissionsGot and checkForIntegration retry later.
		this.registerContactsObserverIfNeeded();
	}

	private static class SingletonHolder {
		/**
		 * The holder class delays construction, and so the observer registration, until the first
		 * getInstance call, and the JVM's class initialisation makes it happen once.
		 */
		public static final NativeContactsIntegrationHandler INSTANCE = new NativeContactsIntegrationHandler();
	}

	public static NativeContactsIntegrationHandler getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void onNeedfulPermissionsGot() {

		this.registerContactsObserverIfNeeded();
	}

	// Registers the contacts observer once the profile is provisioned and the needed permissions are granted
	private void registerContactsObserverIfNeeded() {

		try {
			// Registration needs read permission only, while enabling integration also needs write
			// permission.
			if(!this.mContactsObserverRegistered && ProfileHandler.getInstance().isProvisioned()) {
				PermissionsManager permissionsManager = PermissionsManager.getInstance();
				if(permissionsManager.hasAllNeedfulPermissions() && permissionsManager.hasReadContactsPermissions()) {

					// Passing false limits notifications to the contacts URI itself rather than to
					// URIs below it.
					Application.getInstance().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
							false,
							this);

					Logger.logd(this, "registerContactsObserver():registered");
					this.mContactsObserverRegistered = true;
				}
			}
		}
		catch(Throwable ex) {
			// The flag stays false on failure, so the next call tries again.
			Logger.loge(this, "registerContactsObserver():%s", StackTraceUtil.printStackTrace(ex));
		}
	}

	public void onShutdown() {

		this.clearPendingTask();

		if(NativeContactsIntegrationHandler.mHasNativeContactsHandler) {
			if(this.mContactsObserverRegistered) {
				Application.getInstance().getContentResolver().unregisterContentObserver(this);
			}
		}
	}

	private void clearPendingTask() {
		if(this.mTask != null) {
			// Cancelling triggers the linker's onCancelled, which drops its listener, so
			// onLinkingComplete will not arrive to clear mTask.
			this.mTask.cancel(true);
			this.mTask = null;
		}
	}

	public boolean hasSyncInProgress() throws Throwable {

		CommonUtils.enforceMainThread(this.getClass(), "hasSyncInProgress");

		return (this.mTask != null);
	}

	public boolean hasLongSyncInProgress() throws Throwable {

		CommonUtils.enforceMainThread(this.getClass(), "hasLongSyncInProgress");

		// isLongSync turns false as soon as the linker finishes, even before onLinkingComplete
		// clears mTask.
		return (this.mTask != null && this.mTask.isLongSync());
	}

	public void checkForIntegration() throws Throwable {

		CommonUtils.enforceMainThread(this.getClass(), "setIntegrationEnabled");

		this.registerContactsObserverIfNeeded();

		// Below API 18 this method only registers the observer.
		if(NativeContactsIntegrationHandler.mHasNativeContactsHandler) {
			// For example, an unprovisioned profile takes the disable path even when the setting
			// is on, which removes the account and resets the counters.
			this.setNativeContactsIntegrationEnabled(ProfileHandler.getInstance().isProvisioned() && ApplicationConfig.getInstance().getPhonebookIntegration());
		}
	}

	/**
	 * Update sync task state upon call status changes.
	 *
	 * @param inCallStatus      Current call status.
	 */
	public void onCallStatusChanged(InCallStatus inCallStatus) throws Throwable {

		CommonUtils.enforceMainThread(this.getClass(), "onCallStatusChanged");

		switch(inCallStatus) {
			case InCall:
				Logger.logd(this, "onCallStatusChanged(InCall):%s", (this.mTask == null) ? "NOP" : "STOP");

				// Just stop a pending background sync for obvious reasons
				this.clearPendingTask();
				break;
			case IdleSyncPending:
				Logger.logd(this, "onCallStatusChanged(IdleSyncPending):restart pending");

				// Proper entry point as checks also for pending integration
				this.checkForIntegration();
				break;
			case Idle:
				Logger.logd(this, "onCallStatusChanged(Idle):NOP");
				break;
		}
	}

	private void setNativeContactsIntegrationEnabled(boolean enabled) {

		try {
			PermissionsManager permissionsManager = PermissionsManager.getInstance();
			// Without permissions neither branch runs, so the account and counters are left as
			// they were.
			if(!permissionsManager.hasAllNeedfulPermissions() || !permissionsManager.hasReadWriteContactsPermissions()) {
				Logger.loge(this, "setNativeContactsIntegrationEnabled():enabled(%s):skip due to missing permissions!", enabled);
				return;
			}

			Logger.logd(this, "setNativeContactsIntegrationEnabled():enabled(%s)", enabled);
			if(enabled) {

				// Make sure the sync account exists, then start linking
				this.setSyncAccountEnabled(true);
				this.startSyncTask();
			}
			else {

				// Clear any pending background sync
				this.clearPendingTask();

				this.setSyncAccountEnabled(false);

				ApplicationConfig applicationConfig = ApplicationConfig.getInstance();

				// Clear all incremental sync counters
				applicationConfig.setNativeContactsLowerLastModifiedTimestamp(-1L);
				applicationConfig.setNativeContactsHigherLastModifiedTimestamp(-1L);
				// With -1 the next linker takes the current count as its baseline, so it reports
				// no decrease on its first run.
				applicationConfig.setNativeContactsLastCount(-1);

				// Mark resetting for a new long sync (cleanup and linking)
				applicationConfig.setNativeContactsLongSyncCompleted(false);
			}
		}
		catch(Throwable ex) {
			Logger.loge(this, "setNativeContactsIntegrationEnabled():%s", StackTraceUtil.printStackTrace(ex));
		}
	}

	/**
	 * Looks up accounts by type only, without comparing names. Enabling reuses any account of that
	 * type, and disabling removes every one found.
	 */
	private void setSyncAccountEnabled(boolean enabled) throws Throwable {

		Context context = Application.getInstance();
		AccountManager accountManager = AccountManager.get(context);
		String accountName = context.getString(R.string.syncAccountName);
		String accountType = context.getString(R.string.syncAccountType);

		Account[] accounts = accountManager.getAccountsByType(accountType);
		if(enabled) {
			if(accounts.length == 0) {
				Logger.logd(this, "setSyncAccountEnabled(true):account does not exist => creating");

				Account account = new Account(accountName, accountType);
				// When creation fails, mHasSyncAccount ends false and startSyncTask cancels
				// instead of starting.
				boolean created = accountManager.addAccountExplicitly(account, null, null);
				if(created) {
					Logger.logd(this, "setSyncAccountEnabled(true):account has been created");
					this.mHasSyncAccount = true;
				} else {
					Logger.loge(this, "setSyncAccountEnabled(true):account creating error");
					this.mHasSyncAccount = false;
				}
			} else {
				this.mHasSyncAccount = true;
				Logger.logd(this, "setSyncAccountEnabled(true):account already exists => skip");
			}
		}
		else {

			// Cleared before removal, so onChange stops starting linkers even if a removal below
			// fails.
			this.mHasSyncAccount = false;

			if(accounts.length == 0) {
				Logger.logd(this, "setSyncAccountEnabled(false):account does not exist => skip");
				this.mHasSyncAccount = false;
			}
			else {
				for(Account account : accounts) {
					if(ApiLevel.supports(22)) {
						Logger.logd(this, "setSyncAccountEnabled(false):deleted(%b)", accountManager.removeAccountExplicitly(account));
					}
					else {
						// Before API 22 removal finishes asynchronously. With a null handler the
						// callback runs on the main thread and only logs the result.
						accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {

							@Override
							public void run(AccountManagerFuture<Boolean> future) {

								try {
									Boolean result = future.getResult();

									Logger.logd(this, "setSyncAccountEnabled(false):run(%b)", result);
								}
								catch(Throwable ex) {
									Logger.loge(this, "setSyncAccountEnabled(false):run():%s", StackTraceUtil.printStackTrace(ex));
								}
							}
						}, null);
					}
				}
			}
		}
	}

	private void startSyncTask() {

		// Reached with no account, this also cancels any linker still pending.
		if(!this.mHasSyncAccount) {
			Logger.loge(this, "startSyncTask():clearPendingTask as  mHasSyncAccount is false");
			this.clearPendingTask();
			return;
		}

		try {
			CallManager callManager = CallManager.getInstance();
			// During a call the method returns without a linker, and
			// onCallStatusChanged(IdleSyncPending) later retries it.
			if(callManager.hasCall()) {
				// Skip while on call
				return;
			}
		}
		catch(Throwable ex) {
			// No-op as call manager is a supporting minor component
		}

		// One linker at a time; a later call while one runs is only logged.
		if(this.mTask == null) {
			Logger.logd(this, "startSyncTask():start a new task");

			this.mTask = new NativeContactsLinker(this);
			this.mTask.parallelRun();
		}
		else {
			Logger.logw(this, "startSyncTask():skip as already pending");
		}
	}

	//
	// NativeContactsLinkerListener
	//

	@Override
	public void onLinkingComplete(int updatedContacts, boolean wasLongSync) {

		// Clearing the task first lets the next onChange or checkForIntegration start a new
		// linker.
		this.mTask = null;

		// Integer.MIN_VALUE is the linker's initial count, which remains only when its
		// doInBackground ended in an exception. Other negative values report a drop in contacts,
		// for example -3.
		boolean error = (updatedContacts == Integer.MIN_VALUE);
		if(error) {
			Logger.loge(this, "onLinkingComplete():got ERROR");
		}
		else {
			Logger.logd(this, "onLinkingComplete():updatedContacts(%d),wasLongSync(%b)", updatedContacts, wasLongSync);
		}
	}

	//
	// ContentObserver
	//

	@Override
	public void onChange(boolean selfChange) {

		// The linker starts only for changes made by others, on API 18+, with an account present
		// and no linker running.
		if(!selfChange && NativeContactsIntegrationHandler.mHasNativeContactsHandler && this.mHasSyncAccount && this.mTask == null) {
			Logger.logd(this, "onChange():startSyncTask");

			this.startSyncTask();
		}

		// Check whether the phoneable contacts count has changed
		try {
			// The count check runs on every change, whatever the integration state, with one check
			// at a time.
			if(this.mPhonebookChangesChecker == null) {
				this.mPhonebookChangesChecker = new PhonebookChangesChecker();
				this.mPhonebookChangesChecker.parallelRun();
			}
		}
		catch(Throwable ex) {
			// Ignored
		}
	}

	/**
	 * Counts phoneable contacts off the main thread, then compares that count with the stored
	 * counter in onPostExecute.
	 */
	private class PhonebookChangesChecker extends AsyncTaskWrapper<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... parameters) {

			return ContactsAccessor.getPhoneableContactsCount();
		}

		@Override
		protected void onPostExecute(Integer currentContactsCount) {

			// Reset before anything that can throw, so a failed check never blocks later checks.
			NativeContactsIntegrationHandler.this.mPhonebookChangesChecker = null;

			try {
				// An equal count stops here, so edits that keep the number of phoneable contacts
				// unchanged notify nobody.
				if(currentContactsCount == ApplicationConfig.getInstance().getPhonableContactsCounter()) {
					return;
				}

				// A change seen during a call is dropped rather than kept, and only a later
				// onChange checks again.
				if(CallManager.getInstance().hasCall()) {
					// No-op: During a call we do not update anything

					return;
				}

				Logger.logd(this, "onPostExecute():go-ahead as contacts counter changed");

				ContactsManager.getInstance().onPhonebookChanged();
				FavouritesHandler.getInstance().onPhonebookChanged();
			}
			catch(Throwable ex) {
				// Ignored
			}
		}
	}
}
