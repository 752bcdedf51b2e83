// Part of the Facebook SDK stand-in (com.facebook.internal.CallbackManagerImpl in the real SDK):
// reads the login answer that LoginButton delivers as an activity result and tells the callback.
// OK with the person's id -> that person is signed in (AccessToken) and onSuccess; else onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManagerImpl implements CallbackManager {

    /** Request code of the Facebook login activity result. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    /** Extra of the login answer: the person signed in, as the system property named them. */
    public static final String EXTRA_USER = "com.facebook.standin.user";

    private FacebookCallback<LoginResult> mLoginCallback;

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null) {
            return false;
        }
        AccessToken token = data == null ? null : AccessToken.forUser(data.getStringExtra(EXTRA_USER));
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken.setCurrentAccessToken(token);
            mLoginCallback.onSuccess(new LoginResult(token));
        } else {
            // Any answer but OK with a user is a cancel; unlike the SDK, this stub never calls
            // onError.
            mLoginCallback.onCancel();
        }
        return true;
    }
}
