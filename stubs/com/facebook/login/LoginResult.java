// Stand-in for com.facebook.login.LoginResult (the Facebook SDK is not served by any registry
// here): the token of the person who signed in.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken mAccessToken;

    /**
     * Token only; the SDK's result also carries granted and denied permissions.
     */
    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
