// Stand-in for com.google.firebase.auth.PhoneAuthCredential (Firebase is not served by any registry
// here): the verification id and the code the person typed, checked by FirebaseAuth.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    private final String mVerificationId;
    private final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    String getVerificationId() {
        return mVerificationId;
    }

    String getSmsCode() {
        return mSmsCode;
    }
}
