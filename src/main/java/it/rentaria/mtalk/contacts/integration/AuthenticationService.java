/*
 * Bound service that gives the account framework the binder of an Authenticator, which onCreate
 * creates so that onBind has one to return.
 */
package it.rentaria.mtalk.contacts.integration;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.rentaria.commons.utils.Logger;

public class AuthenticationService extends Service {

	private AbstractAccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public void onDestroy() {
		Logger.logd(this, "onDestroy()");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
