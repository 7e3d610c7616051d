// Stand-in for Google Sign-In's GoogleSignInOptions: the scopes to request.
package com.google.android.gms.auth.api.signin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only scope names as strings, unlike Play services, whose options also carry account
 * settings.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new String[] { "profile" });

    final String[] mScopes;

    private GoogleSignInOptions(final String[] scopes) {
        mScopes = scopes;
    }

    public static final class Builder {
        private final Set<String> mScopes;

        public Builder(final GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(Arrays.asList(options.mScopes));
        }

        public Builder requestEmail() {
            mScopes.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes.toArray(new String[0]));
        }
    }
}
