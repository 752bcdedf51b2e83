// Stand-in for com.google.firebase.auth.AuthResult (Firebase is not served by any registry here):
// the result of a successful FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

/**
 * A class here; in Firebase, AuthResult is an interface.
 */
public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
