/*
 * Account authenticator for the app's sync account type. The account is added directly through
 * AccountManager.addAccountExplicitly, so nothing here manages credentials. addAccount,
 * confirmCredentials, updateCredentials and getAuthTokenLabel return null, editProperties throws
 * UnsupportedOperationException, and hasFeatures answers no. Only getAuthToken builds a result,
 * and that result names the account.
 */
package it.rentaria.mtalk.contacts.integration;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import it.rentaria.mtalk.R;

public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);

		mContext = context;
	}

	// Accounts are not added through the authenticator
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {

        return null;
    }

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {

		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {

		// Any caller asking to edit the account properties gets UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

	// Returns the account name and type only, no actual token is issued
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		// The type comes from the resource string rather than from account.type.
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, mContext.getString(R.string.syncAccountType));

		return result;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {

		Bundle result = new Bundle();
		// Reports false for every requested feature list, including an empty one.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
