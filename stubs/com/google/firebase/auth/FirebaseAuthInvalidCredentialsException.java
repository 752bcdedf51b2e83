// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase is not
// served by any registry here). Raised for a malformed phone number or a wrong SMS code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        // The error code goes into the message; Firebase keeps it for getErrorCode().
        super(errorCode + ": " + message);
    }
}
