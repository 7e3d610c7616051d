/*
 * Runs a Google sign-in inside the base sign-in activity and returns the account email plus an
 * OAuth access token. signIn builds a client that asks for the email and launches the Google
 * account picker. The picker's result reaches onResultCodeOk, which reads the account and then
 * fetches the token on a worker thread. The outcome is posted back to the main thread through
 * onSignInComplete. The client field is shared by signIn, logOut and cleanup, and it is null
 * before signIn and after cleanup.
 */
package it.rentaria.commons.utils;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import it.rentaria.commons.Application;

import java.util.Set;

public class ActivityGoogleSignIn extends ActivitySocialSignInBase {
    /**
     * Set only by signIn, so logOut has to check it for null.
     */
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void signIn() throws Throwable {
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Request code 0 is never checked afterwards, because the base activity routes the result
        // by result code alone.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), 0);
    }

    @Override
    protected void logOut() throws Throwable {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    @Override
    protected void cleanup() {
        mGoogleSignInClient = null;
    }

    @Override
    public void onResultCodeOk(final int requestCode, final Intent data) {
        try {
            // getResult throws ApiException when the sign-in task failed, and the first catch
            // below logs its status code.
            final GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            final String email = account.getEmail();
            final Set<Scope> scopes = account.getGrantedScopes();
            if (Application.getInstance().isDeveloperMode()) {
                Logger.logd(this, "onResultCodeOk():Google login ok:email(%s),grantedScopes(%s)", account.getEmail(), scopes);
            }
            // A token is fetched only when there is a non-empty email and at least one granted
            // scope; any other case falls through to the failed completion at the end.
            if (CommonUtils.isNotEmpty(email) && scopes != null && !scopes.isEmpty()) {
                // The access token must be fetched off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getToken blocks, hence the worker thread. The scope string is
                            // "oauth2:" followed by the first element of the granted-scope set, in
                            // that set's iteration order.
                            final String _accessToken = GoogleAuthUtil.getToken(ActivityGoogleSignIn.this.getApplicationContext(), account.getAccount(), String.format("oauth2:%s", account.getGrantedScopes().toArray()[0]));
                            if (CommonUtils.isNotEmpty(_accessToken)) {
                                final Intent intent = new Intent();
                                intent.putExtra(EXTRA_EMAIL, email);
                                intent.putExtra(EXTRA_ACCESS_TOKEN, _accessToken);
                                // onSignInComplete calls setResult and finish, so it is posted to
                                // the main thread. The return skips the failure post below.
                                Application.getInstance().getMainThreadHandler().post(() -> onSignInComplete(intent, false));
                                return;
                            } else {
                                Logger.loge(this, "onResultCodeOk():got empty accessToken!");
                            }
                        } catch (final Throwable throwable) {
                            Logger.loge(this, "onResultCodeOk():%s", StackTraceUtil.printStackTrace(throwable));
                        }
                        // Reached when the token is empty or getToken threw, and it finishes the
                        // activity with failed set.
                        Application.getInstance().getMainThreadHandler().post(() -> onSignInComplete(null, true));
                    }
                }).start();
                // Returning here keeps the failed completion below from finishing the activity
                // while the worker thread is still running.
                return;
            }
        } catch (final ApiException e) {
            Logger.loge(this, "onResultCodeOk():signInResult:error(%d),message(%s)", e.getStatusCode(), e.getStatusMessage());
        } catch (final Throwable throwable) {
            Logger.loge(this, "onResultCodeOk():%s", StackTraceUtil.printStackTrace(throwable));
        }
        onSignInComplete(null, true);
    }

    @Override
    public void onResultCodeKo(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Only logs the failure reason; the base onActivityResult then completes the sign-in
            // as cancelled.
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (final Throwable throwable) {
            Logger.loge(this, "onResultCodeKO():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }
}
