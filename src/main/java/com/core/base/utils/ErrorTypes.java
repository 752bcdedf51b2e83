/*
 * Int codes for kinds of error, one distinct value per constant from 1 to 6.
 */
package com.core.base.utils;

public class ErrorTypes {
    public static final int ERROR_FETCH = 1;
    public static final int ERROR_LOGIN = 2;
    public static final int ERROR_REMOVE_SUGGESTION = 3;
    public static final int ERROR_SOMETHING_WENT_WRONG = 4;
    public static final int ERROR_FIREBASE_SMS_CODE_SEND = 5;
    public static final int ERROR_CREATE_CONVERSATION = 6;
}
