/*
 * Drives the phone number screen from one shared presenter that holds the chosen prefix and
 * number. setup restores a saved country code (else the detected one) and a saved number, shows
 * them, and goes straight to verification when a resend time is stored. openPhoneVerification
 * validates the number and reports the result to the view. On success it saves the code and number
 * before opening verification. returnFromVerification closes the screen only once the user is
 * authenticated.
 */
package com.core.authentication

import android.telephony.PhoneNumberUtils

import com.core.base.database.models.helpers.CountryPrefix
import com.core.base.utils.ApplicationContextProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.CountryPrefixUtils
import com.core.base.utils.CustomSharedPrefs
import com.core.base.utils.ValidationTypes
import com.core.base.utils.auth.UserAuth

class PhoneAuthenticationNumberPresenter private constructor() : PhoneAuthenticationNumberContract.ViewActions, BasePresenter<PhoneAuthenticationNumberContract.View>(){
    companion object {
        private val instance = PhoneAuthenticationNumberPresenter()
        @JvmStatic fun getInstance() = instance
    }

    private var prefix: CountryPrefix? = null
    private var phoneNumber: String? = null

    override fun setup(detectedCountry: String?) {
        val savedCountryCode = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getSavedCountryCode()
        val savedPhoneNumber = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getSavedPhoneNumber()
        // A saved country code wins over the detected one; with neither, prefix becomes null.
        prefix = if (savedCountryCode != null) {
            CountryPrefixUtils.getPrefixForCountryCode(ApplicationContextProvider.context(), savedCountryCode)
        } else detectedCountry?.let {
            CountryPrefixUtils.getPrefixForCountryCode(ApplicationContextProvider.context(), it)
        }
        savedPhoneNumber?.let {
            phoneNumber = it
        }

        prefix?.let {
            view?.showPrefix(it)
        }
        phoneNumber?.let {
            view?.showPhone(it)
        }

        // Any nonzero stored resend time, with both number and prefix known, skips this screen and
        // opens verification directly.
        if (shouldJumpToValidation()) {
            val verificationPhoneNumber = phoneNumber
            val verificationPrefix = prefix?.prefix
            if (verificationPhoneNumber != null && verificationPrefix != null) {
                view?.showPhoneVerification(verificationPhoneNumber, verificationPrefix)
            }
        }
    }

    private fun shouldJumpToValidation(): Boolean {
        return (CustomSharedPrefs.instance.getCustomSharedPrefs()?.getResendSmsCodeTime() ?: 0L) != 0L
    }

    override fun openCountriesPrefixesList() {
        if(isViewAttached()) {
            view?.showCountriesPrefixesList()
        }
    }

    override fun setPrefix(code: String?, countryName: String?, prefix: String?) {
        if (code != null && countryName != null && prefix != null) {
            // All three values are needed to replace the prefix; otherwise the previous one stays
            // and is shown again, even if null.
            this.prefix = CountryPrefix(code, prefix, countryName)
        }
        view?.showPrefix(this.prefix)
    }

    override fun openPhoneVerification(phoneNumber: String?) {
        this.phoneNumber = phoneNumber
        val prefix = this.prefix?.prefix
        // -1 means the input is valid; later checks take precedence over earlier ones
        var invalid = ValidationTypes.VALID
        if (this.phoneNumber.isNullOrEmpty()) {
            invalid = ValidationTypes.VALIDATION_NULL_OR_EMPTY
        }
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            invalid = ValidationTypes.VALIDATION_PHONE_NUMBER
        }
        // Runs last, so a missing prefix is reported even when the number is also empty or
        // malformed.
        if (prefix == null) {
            invalid = ValidationTypes.VALIDATION_PREFIX_NULL
        }
        // The result is sent on every call, including VALID.
        view?.showPhoneValidationError(invalid)

        // Nothing is saved and verification is not opened unless every check passed.
        if (invalid == ValidationTypes.VALID) {
            val verificationPhoneNumber = this.phoneNumber
            val verificationCountryCode = this.prefix?.code
            // The country code is saved only together with a number; the number itself is saved
            // separately below.
            if (verificationPhoneNumber != null && verificationCountryCode != null) {
                CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveCountryCode(verificationCountryCode)
            }
            phoneNumber?.let {
                CustomSharedPrefs.instance.getCustomSharedPrefs()?.savePhoneNumber(it)
            }
            if (phoneNumber != null && prefix != null) {
                view?.showPhoneVerification(phoneNumber, this.prefix?.prefix ?: "")
            }
        }
    }

    override fun returnFromVerification() {
        // Otherwise nothing happens and the screen stays open.
        if (UserAuth.getInstance().isAuthenticated()) {
            view?.closeActivity()
        }
    }
}
