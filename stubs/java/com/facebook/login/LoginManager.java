// Stand-in for the Facebook SDK's LoginManager: there is no Facebook login here, so starting one
// throws FacebookException (the sign-in screen then answers "failed").
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginBehavior(final LoginBehavior loginBehavior) {
    }

    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
    }

    public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
        throw new FacebookException("Facebook login is not available");
    }

    public void logOut() {
    }
}
