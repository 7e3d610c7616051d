/*
 * Base activity for a one-shot social sign-in. onCreate starts the subclass's signIn at once, and
 * onActivityResult routes the result to the ok or ko hook. onSignInComplete logs the provider out,
 * sets the activity result and finishes. Callers get RESULT_OK with the email and access-token
 * extras on success, RESULT_CANCELED on cancel and RESULT_FIRST_USER on failure.
 */
package it.rentaria.commons.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.rentaria.commons.Application;

public abstract class ActivitySocialSignInBase extends AppCompatActivity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    protected abstract void cleanup();
    protected abstract void signIn() throws Throwable;
    protected abstract void logOut() throws Throwable;
    protected abstract void onResultCodeOk(final int requestCode, final Intent data);
    protected abstract void onResultCodeKo(final int requestCode, final int resultCode, final Intent data);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            signIn();
        } catch (final Throwable throwable) {
            Logger.loge(this, "onCreate():%s", StackTraceUtil.printStackTrace(throwable));
            // A sign-in that cannot even start ends at once with RESULT_FIRST_USER.
            onSignInComplete(null, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    /**
     * Back is ignored, so the user cannot close the activity in the middle of the flow.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Application.getInstance().isDeveloperMode()) {
            Logger.logd(this, "onActivityResult():requestCode(%d),resultCode(%d),data(%s)", requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK) {
            onResultCodeOk(requestCode, data);
        } else {
            onResultCodeKo(requestCode, resultCode, data);
            // A non-OK result passes failed=false, so the caller sees RESULT_CANCELED rather than
            // a failure.
            onSignInComplete(null, false);
        }
    }

    protected void onSignInComplete(final Intent data, final boolean failed) {
        try {
            // The provider session is ended before the result is set, and its errors are swallowed
            // so that the result and finish still happen.
            logOut();
        } catch (final Throwable ignored) {
            // Do nothing
        }
        if (data == null) {
            // Example: data null with failed true gives RESULT_FIRST_USER, and with failed false
            // gives RESULT_CANCELED.
            setResult(failed ? RESULT_FIRST_USER : RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
