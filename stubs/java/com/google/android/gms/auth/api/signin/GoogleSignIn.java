// Stand-in for Google Sign-In's GoogleSignIn: reads the account out of the stand-in sign-in
// screen's result (internal.SignInActivity), with the requested scopes granted; no e-mail in the
// result fails with ApiException(CANCELED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(final Activity activity, final GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(final Intent data) {
        // Only an e-mail and the scopes are read from the result here; Google Sign-In reads a
        // whole signed-in account parcelled in it.
        final String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "no account chosen")));
        }
        final Set<Scope> scopes = new LinkedHashSet<>();
        for (final String scope : data.getStringArrayExtra(SignInActivity.EXTRA_SCOPES)) {
            scopes.add(new Scope(scope));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, scopes));
    }
}
