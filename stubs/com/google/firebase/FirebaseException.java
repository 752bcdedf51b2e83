// Stand-in for com.google.firebase.FirebaseException (Firebase is not served by any registry here).
package com.google.firebase;

/**
 * Base of the Firebase exceptions that the phone-auth stand-in hands to its callers.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
