// Stand-in for Google Play services' GoogleAuthUtil: the access token of an account is
// "google:" followed by the account's e-mail (e.g. "google:ann@example.com"), whatever the scope;
// the replacement server accepts it on SOCIAL_GOOGLE as a sign-in of that e-mail.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(final Context context, final Account account, final String scope) {
        return "google:" + account.name;
    }
}
