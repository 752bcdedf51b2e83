/*
 * Declares the SMS verification step: the view sends codes, shows the phone details, resend
 * countdown and failure messages, and reports login progress, while the actions send or resend the
 * code, keep the verification id and pass typed codes on for validation.
 */
package com.core.authentication

import com.core.base.utils.BaseView
import com.core.base.utils.LoginView

class PhoneAuthenticationVerificationContract {

    interface View : BaseView, LoginView {
        fun sendSmsCode(phoneNumber: String)
        fun doneVerification()
        fun loginLoading()
        fun showPhoneDetails(prefix: String, phoneNumber: String)
        fun setCounter(remaining: String)
        /**
         * The message parameters default to null, so callers may omit them.
         */
        fun invalidPhone(message: String? = null)
        fun resendSmsValidation(message: String? = null)
        fun validationFailed(message: String? = null)
        fun setResendCodeStatus(enable: Boolean)
        fun updateTryAnotherLoginMethodStatus(visible: Boolean)
        fun showAccountSetup()
        fun validateCode(verificationId: String?, smsCode: String)
    }

    interface ViewActions {
        fun sendSmsCode()
        fun setVerificationId(verificationId: String?)
        fun processPhoneNumberLogin(phoneNumber: String?)
        fun setupPhoneDetails(prefix: String, phone: String, requestCode: Int)
        fun processIfNeedProfileSetup()
        fun smsSendingError(errorMessage: String?)
        fun validateCode(smsCode: String)
    }
}
