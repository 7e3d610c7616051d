// Stand-in for Google Sign-In's GoogleSignInAccount: the e-mail and the granted scopes.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String mEmail;
    private final Set<Scope> mGrantedScopes;

    GoogleSignInAccount(final String email, final Set<Scope> grantedScopes) {
        mEmail = email;
        mGrantedScopes = grantedScopes;
    }

    public String getEmail() {
        return mEmail;
    }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }

    /**
     * A null e-mail still builds an Account; the library returns null.
     */
    public Account getAccount() {
        return new Account(mEmail, "com.google");
    }
}
