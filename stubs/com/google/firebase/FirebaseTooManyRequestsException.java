// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (Firebase is not served by any
// registry here). The stand-in never rate-limits; callers only test for this type.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
