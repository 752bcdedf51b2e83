// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase is not served by any registry here):
// the user signed in by phone, known only by the number that received the code.
package com.google.firebase.auth;

/**
 * Only the phone number; Firebase's user also has a uid.
 */
public class FirebaseUser {

    private final String mPhoneNumber;

    FirebaseUser(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
