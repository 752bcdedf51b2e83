/*
 * Int result codes for input validation. VALID is -1, set apart from the failure and state codes,
 * which run from 0 to 11 without gaps, so callers compare against these constants instead of raw
 * numbers.
 */
package com.core.base.utils;

public class ValidationTypes {
    public static final int VALID = -1;
    public static final int VALIDATION_CLEAR = 0;
    public static final int VALIDATION_NULL_OR_EMPTY = 1;
    public static final int VALIDATION_MAX = 2;
    public static final int VALIDATION_MIN = 3;
    public static final int VALIDATION_UNCHECKED = 4;
    public static final int BIRTHDAY_WRONG_FORMAT = 5;
    public static final int BIRTHDAY_WRONG_YEAR_FORMAT = 6;
    public static final int BIRTHDAY_WRONG_MONTH_FORMAT = 7;
    public static final int BIRTHDAY_WRONG_DAY_FORMAT = 8;
    public static final int VALIDATION_CHANGE_DATA = 9;
    public static final int VALIDATION_PHONE_NUMBER = 10;
    public static final int VALIDATION_PREFIX_NULL = 11;
}
