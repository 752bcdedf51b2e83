// Stand-in for com.facebook.login.LoginManager (the Facebook SDK is not served by any registry
// here). logOut forgets the current token. logInWithReadPermissions asks again for permissions: the
// stand-in's person (named by the system property "renroria.facebook.user", see FacebookSdk) has
// nothing more to grant, and no callback is registered with the LoginManager in this app, so the
// request and its answer (that person, or cancelled) are only logged.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";

    private static final LoginManager sInstance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String user = System.getProperty(FacebookSdk.USER_PROPERTY, "").trim();
        if (user.isEmpty()) {
            Log.i(TAG, "login for " + permissions + " cancelled: nobody is named by " + FacebookSdk.USER_PROPERTY);
            return;
        }
        // Nothing is started or delivered, unlike the SDK, which opens the login activity.
        Log.i(TAG, "login for " + permissions + " answered for " + user);
    }
}
