// Stand-in for the Facebook SDK's LoginBehavior: the value the app uses.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
