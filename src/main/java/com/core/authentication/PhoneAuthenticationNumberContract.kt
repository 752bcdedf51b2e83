/*
 * Declares the phone number screen: the view shows the chosen prefix, the number, validation
 * errors and the next screens, while the actions restore saved input, take a picked country and
 * start verification.
 */
package com.core.authentication

import com.core.base.database.models.helpers.CountryPrefix
import com.core.base.utils.BaseView

class PhoneAuthenticationNumberContract {

    interface View : BaseView {
        fun showCountriesPrefixesList()
        fun showPrefix(prefix: CountryPrefix?)
        fun showPhoneVerification(phoneNumber: String, prefix: String)
        fun showPhone(phoneNumber: String)
        fun showPhoneValidationError(error: Int?)
        fun closeActivity()
    }

    interface ViewActions {
        fun setup(detectedCountry: String?)
        fun returnFromVerification()
        fun openCountriesPrefixesList()
        fun setPrefix(code: String?, countryName: String?, prefix: String?)
        fun openPhoneVerification(phoneNumber: String?)
    }
}
