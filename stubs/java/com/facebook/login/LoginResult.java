// Stand-in for the Facebook SDK's LoginResult: a type only; no login succeeds here.
package com.facebook.login;

public class LoginResult {
}
