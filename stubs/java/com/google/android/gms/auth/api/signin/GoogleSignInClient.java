// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in intent opens the stand-in sign-in
// screen (internal.SignInActivity) with the requested scopes.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(final Activity activity, final GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(mActivity, SignInActivity.class).putExtra(SignInActivity.EXTRA_SCOPES, mOptions.mScopes);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
