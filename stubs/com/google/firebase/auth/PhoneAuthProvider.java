// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase phone authentication; no
// registry serves Firebase here, and no SMS gateway is reached from this machine).
//
// Every verifyPhoneNumber call makes a fresh random six-digit code and a fresh verification id.
// The code is handed over the way a text message reaches the person here: it is written to the
// log (android.util.Log, tag "SmsInbox") and delivered into this stand-in's SMS inbox, which is
// read with readSmsInbox(phoneNumber) (the last text that number received). Only that code, with
// that verification id, signs in (see FirebaseAuth.signInWithCredential); anything else fails
// with FirebaseAuthInvalidCredentialsException. A malformed number fails the verification with
// the same exception. Codes are never retrieved automatically, so onVerificationCompleted is not
// called by this stand-in: the person types the code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "SmsInbox";

    private static final PhoneAuthProvider sInstance = new PhoneAuthProvider();

    /** verification id -> the phone number and the code sent for it */
    private static final Map<String, String[]> sVerifications = new ConcurrentHashMap<>();

    /** phone number -> text of the last message it received */
    private static final Map<String, String> sSmsInbox = new ConcurrentHashMap<>();

    private final SecureRandom mRandom = new SecureRandom();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static PhoneAuthProvider getInstance() {
        return sInstance;
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit,
                                  Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
        final String number = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s-]", "");
        if (!number.matches("\\+?[0-9]{7,15}")) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect: " + phoneNumber));
                }
            });
            return;
        }

        final String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        // Entries are never removed or expired here, so an id and its code keep signing in;
        // Firebase codes expire.
        sVerifications.put(verificationId, new String[]{number, code});

        // The text message: logged and put in the inbox of the number it was sent to.
        sSmsInbox.put(number, code);
        Log.i(TAG, "SMS to " + number + ": your verification code is " + code);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The SMS inbox of this stand-in: the code in the last text sent to phoneNumber (spaces and
     * dashes ignored), or null when that number got none. This is how a person (or a test) reads
     * the message on this machine.
     */
    public static String readSmsInbox(String phoneNumber) {
        return phoneNumber == null ? null : sSmsInbox.get(phoneNumber.replaceAll("[\\s-]", ""));
    }

    /** The phone number a code was sent to, when verificationId and smsCode match; else null. */
    static String checkCode(String verificationId, String smsCode) {
        String[] sent = verificationId == null ? null : sVerifications.get(verificationId);
        if (sent != null && sent[1].equals(smsCode)) {
            return sent[0];
        }
        return null;
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
