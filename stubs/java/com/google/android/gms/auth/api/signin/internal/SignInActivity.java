// Stand-in for the Google Play services sign-in screen: it chooses at once the account whose
// e-mail is in the system property "google.account" and answers RESULT_OK with that e-mail and the
// requested scopes; with the property unset it answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SCOPES = "scopes";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String email = System.getProperty("google.account");
        if (email == null || email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_SCOPES, getIntent().getStringArrayExtra(EXTRA_SCOPES)));
        }
        finish();
    }
}
