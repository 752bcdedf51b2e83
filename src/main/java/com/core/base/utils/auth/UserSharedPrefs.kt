package com.core.base.utils.auth

interface UserSharedPrefs {
    /**
     * The number and its prefix are stored separately, so save both.
     */
    fun savePhoneNumber(phoneNumber: String)

    fun savePhonePrefix(phonePrefix: String)

    /**
     * @return -> last phone number used to send the code
     */
    fun getPhoneNumber(): String

    fun getPhonePrefix(): String

    fun saveVerificationPhoneId(verificationId: String)

    fun getVerificationPhoneId(): String

    /**
     * @param username -> username added in the login to complete the user data
     */
    fun saveUsername(username: String)
}
