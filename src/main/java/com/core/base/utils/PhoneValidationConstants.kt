/*
 * Keys for phone verification data: the number, code, prefix and country name, plus the resend
 * time and resend counter.
 */
package com.core.base.utils

object PhoneValidationConstants {

    const val TAG_PHONE_NUMBER: String = "phone_number"
    const val TAG_CODE: String = "code"
    const val TAG_PREFIX: String = "prefix"
    const val TAG_COUNTRY_NAME: String = "country_name"
    const val TAG_RESEND_CODE_TIME: String = "resend_code_time"
    const val TAG_RESEND_CODE_COUNTER: String = "resend_code_counter"
}
