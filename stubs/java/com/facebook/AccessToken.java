// Stand-in for the Facebook SDK's AccessToken: nobody is ever signed in to Facebook here.
package com.facebook;

public abstract class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public abstract String getToken();
}
