/*
 * Sync adapter that the system can run for the sync account. It does no work of its own, since the
 * linking is done by the linker task started from the integration handler. It logs its
 * construction and each sync request.
 */
package it.rentaria.mtalk.contacts.integration;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import it.rentaria.commons.utils.Logger;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);

		Logger.logd(this, "init():sync adapter created");
	}

	// Nothing to sync here, the call is only logged
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		Logger.logd(this, "onPerformSync()");
	}
}
