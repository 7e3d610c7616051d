package it.rentaria.mtalk.contacts.integration;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the binder of SyncAdapter, which onCreate builds before any bind arrives.
 */
public class SyncService extends Service {

	private AbstractThreadedSyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		mSyncAdapter = new SyncAdapter(this, true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
