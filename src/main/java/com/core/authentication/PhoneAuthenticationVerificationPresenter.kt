/*
 * Drives the phone verification screen. It records the entered prefix and number, asks the view to
 * send an SMS code, then submits the code with the verification id to the backend, either to log
 * in or to validate a changed phone. Resend throttling lives in shared preferences as a send count
 * and a stored time. setupPhoneDetails, sendSmsCode, the login success callback and
 * smsSendingError read or reset that state, while a SmsCodeCounterTask counts down to the stored
 * time for the view. setupPhoneDetails must run first, because it loads the verification id,
 * request code and number that the later calls use.
 */
package com.core.authentication

import com.core.R
import com.core.authentication.workers.SmsCodeCounterTask
import com.core.base.providers.local.AuthenticationDataProvider
import com.core.base.utils.ApplicationContextProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.CustomSharedPrefs
import com.core.base.utils.Utils
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.PhoneValidationResponse
import com.core.base.utils.auth.UserAuth

import java.util.HashMap

class PhoneAuthenticationVerificationPresenter private constructor() : BasePresenter<PhoneAuthenticationVerificationContract.View>(),
        PhoneAuthenticationVerificationContract.ViewActions {

    companion object {
        /**
         * This single shared instance keeps its fields across view attachments, so a reattached
         * view sees the previous number, request code and verification id.
         */
        private val instance: PhoneAuthenticationVerificationPresenter = PhoneAuthenticationVerificationPresenter()
        @JvmStatic fun getInstance() = instance

        /**
         * These are the request codes given to setupPhoneDetails. REQUEST_PHONE_AUTHENTICATION
         * enables the try-another-method check, and REQUEST_CHANGE_PHONE_NUMBER sends the code to
         * validatePhone instead of phoneLogin.
         */
        const val REQUEST_PHONE_AUTHENTICATION = 108
        const val REQUEST_CHANGE_PHONE_NUMBER = 110
    }

    /**
     * This is the id set after an SMS send. validateCode will not submit while it is null, and it
     * is mirrored into preferences so setupPhoneDetails can reload it.
     */
    private var verificationId: String? = null
    private var smsCode: String? = null
    /**
     * This holds the full number with the prefix already joined on, as given to the view and the
     * backend. An empty value stops sendSmsCode from sending.
     */
    private var phoneNumber = ""
    private var phonePrefix = ""

    private var requestCode: Int? = null
    /**
     * This is true when setupPhoneDetails saw a prefix or number that differs from the saved one.
     * It picks which message validateCode shows when no id exists.
     */
    private var phoneNumberChanged = false

    private var canSendCode = false
    private var task: SmsCodeCounterTask? = null

    override fun setupPhoneDetails(prefix: String, phone: String, requestCode: Int) {
        val prefs = CustomSharedPrefs.instance.getCustomSharedPrefs()
        this.verificationId = prefs?.getVerificationIdForSms()
        this.requestCode = requestCode

        this.phoneNumber = UserAuth.getInstance().lastSetPhoneNumber ?: ""
        this.phonePrefix = UserAuth.getInstance().lastSetPhonePrefix ?: ""

        view?.showPhoneDetails(prefix, phone)

        // The saved number is compared as prefix plus local part. Prefix "+1" and phone "5550"
        // give "+15550", which must equal the saved number for the loaded verification id to be
        // kept.
        val nr = prefix + phone
        var changed = 0

        if (this.phonePrefix != prefix) {
            changed++
            this.phonePrefix = prefix
            UserAuth.getInstance().savePhonePrefix(this.phonePrefix)
        }

        // A changed full number means the stored id was issued for another phone. So it is dropped
        // both here and in preferences before a new code is sent.
        if (this.phoneNumber != nr) {
            changed++
            this.phoneNumber = nr
            UserAuth.getInstance().savePhoneNumber(this.phoneNumber)

            verificationId = null
            CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveVerificationIdForSms("")
            sendSmsCode()
        }

        phoneNumberChanged = changed != 0

        // The countdown starts even when nothing was sent, so the view shows the time left from
        // any earlier send.
        processTryAnotherLoginMethodStatus()
        runResendCodeCounter()
    }

    private fun processTryAnotherLoginMethodStatus() {
        if (requestCode == REQUEST_PHONE_AUTHENTICATION) {
            val resendSmsCodeCount = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getResendSmsCodeCount() ?: 0
            // Once the stored count is above two (for example 3), the view is told it may offer
            // another login method.
            view?.updateTryAnotherLoginMethodStatus(resendSmsCodeCount > 2)
        }
    }

    override fun sendSmsCode() {
        if (phoneNumber.isNotEmpty()) {
            // The count and the next time are written before the view sends. A failure reported
            // later through smsSendingError is what clears them again.
            if (canSendSMSCode()) {
                //send sms code
                processLastTimeAndCountForResendSmsCode()

                view?.sendSmsCode(phoneNumber)
            }

            runResendCodeCounter()
        }

        processTryAnotherLoginMethodStatus()
    }

    /**
     * The counter task holds the view it was created with, so it is cancelled and dropped before
     * the view detaches.
     */
    override fun detachView(id: String) {
        task?.let {
            if (!it.isCancelled) {
                it.cancel(true)
            }
        }

        task = null

        super.detachView(id)
    }

    /**
     * A send is allowed outright when no time is stored or the count is zero. Otherwise the result
     * depends on the count (1, 2, or 3 and above), which compares the stored time minus now
     * against one, three or ten minutes.
     */
    private fun canSendSMSCode(): Boolean {

        val prefs = CustomSharedPrefs.instance.getCustomSharedPrefs()
        val lastTimeSent = prefs?.getResendSmsCodeTime() ?: 0
        val timeNow = Utils.getCurrentTimeAndDate().time
        val countSMS = prefs?.getResendSmsCodeCount() ?: 0

        return lastTimeSent == (0).toLong() ||
                countSMS == 0 ||
                when (countSMS) {
                    1 -> {
                        lastTimeSent - timeNow > 60 * 1000
                    }

                    2 -> {
                        lastTimeSent - timeNow > 3 * 60 * 1000
                    }

                    else -> {
                        if (countSMS >= 3) {
                            lastTimeSent - timeNow > 10 * 60 * 1000
                        } else {
                            false
                        }
                    }
                }
    }

    // Stores the next resend time (longer wait with each send) and bumps the send counter
    private fun processLastTimeAndCountForResendSmsCode() {
        val timeNow = Utils.getCurrentTimeAndDate().time

        val prefs = CustomSharedPrefs.instance.getCustomSharedPrefs()
        // When preferences are unavailable this gives -1 + 1 = 0. That reaches the last branch and
        // stores time 0.
        val countCounter = (prefs?.getResendSmsCodeCount() ?: -1) + 1

        var newTime: Long = timeNow
        if (countCounter == 1) {
            newTime += 60 * 1000
        } else if (countCounter == 2) {
            newTime += 3 * 60 * 1000
        } else if (countCounter >= 3) {
            newTime += 10 * 60 * 1000
        } else {
            newTime = 0
        }

        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeTime(newTime)
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeCount(countCounter + 1)
    }

    override fun setVerificationId(verificationId: String?) {
        this.verificationId = verificationId

        // A null id is kept only in memory, and preferences keep whatever id they held before.
        this.verificationId?.let {
            CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveVerificationIdForSms(it)
        }
    }

    override fun validateCode(smsCode: String) {
        this.smsCode = smsCode

        // With no id, the message depends on whether the number was just changed or simply has no
        // code sent yet.
        if (this.verificationId == null) {
            if (phoneNumberChanged) {
                view?.invalidPhone(ApplicationContextProvider.context()?.getString(R.string.phone_changed_validation))
            } else {
                view?.resendSmsValidation(ApplicationContextProvider.context()?.getString(R.string.resend_sms_validation))
            }
        } else {
            view?.validateCode(verificationId, smsCode)
        }
    }

    override fun processPhoneNumberLogin(phoneNumber: String?) {
        view?.loginLoading()

        val callback: GenericCallback<PhoneValidationResponse?> =
                object : GenericCallback<PhoneValidationResponse?> {
                    override fun success(result: PhoneValidationResponse?) {
                        // A successful check clears the throttling state, so the next verification
                        // starts without a wait.
                        if (result?.success == true) {
                            CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeCount(0)
                            CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeTime(0)

                            // A setup result stores only the token and the needs-setup flag, which
                            // processIfNeedProfileSetup reads to reopen setup. Any other result
                            // logs in directly from the user data.
                            if (result.setupAccount) {
                                //send user to post login setup screen
                                CustomSharedPrefs.instance.getCustomSharedPrefs()?.setNeedSetup(true)
                                val userToken = result.userData["user_token"]
                                userToken?.let {
                                    CustomSharedPrefs.instance.getCustomSharedPrefs()?.setUserToken(it)
                                }

                                view?.showAccountSetup()
                            } else {
                                CustomSharedPrefs.instance.getCustomSharedPrefs()?.setNeedSetup(false)
                                loginWithPhone(result.userData)

                                view?.doneVerification()
                            }
                        } else {
                            processValidation(result?.userData)
                        }
                    }

                    override fun failure(error: Exception?) {
                        // A transport failure only tells the view. The count, time and id stay as
                        // they are.
                        error?.printStackTrace()

                        view?.validationFailed()
                    }
                }

        val provider = AuthenticationDataProvider()
        // Every request code except REQUEST_CHANGE_PHONE_NUMBER, including none at all, goes
        // through phoneLogin with the stored prefix.
        if (requestCode == null || requestCode != REQUEST_CHANGE_PHONE_NUMBER) {
            provider.phoneLogin(phoneNumber, phonePrefix, verificationId, callback)
        } else {
            provider.validatePhone(phoneNumber, verificationId, callback)
        }
    }

    private fun processValidation(userData: HashMap<String, String>?) {
        // The "phone" entry, or an empty string when it is missing, is what invalidPhone receives.
        val phone = if (userData?.get("phone") != null) {
            userData["phone"]
        } else {
            ""
        }

        var errorMessage = ""
        userData?.let {
            // Each non-empty value overwrites errorMessage. The message shown is therefore the
            // last one in the map's iteration order, and that can be the phone value itself.
            for (key in it.keys) {
                userData[key]?.let { errorValue ->
                    if (errorValue.isNotEmpty()) {
                        errorMessage = errorValue
                    }
                }
            }
        }

        view?.invalidPhone(phone)
        view?.validationFailed(errorMessage)
    }

    private fun loginWithPhone(userData: HashMap<String, String>?) {
        UserAuth.getInstance().loginFromUserData(userData, view)
    }

    private fun runResendCodeCounter() {
        val prefs = CustomSharedPrefs.instance.getCustomSharedPrefs()
        val untilTime = prefs?.getResendSmsCodeTime() ?: 0
        val timeNow = Utils.getCurrentTimeAndDate().time

        // This is the time left in milliseconds until the stored time. A stored time of now plus
        // 60000 gives 60000, while a past or unset time gives 0.
        var untilValue = untilTime - timeNow
        if (untilValue < 0 || untilTime == 0.toLong()) {
            untilValue = 0
        }

        // Any running task is cancelled before a new one starts, so only one countdown updates the
        // view. The new task captures the view attached now.
        task = if (task != null && task?.isCancelled == false) {
            task?.cancel(true)
            SmsCodeCounterTask(SmsCodeCounterTask.SmsCodeCounterParam(view, untilValue))
        } else {
            SmsCodeCounterTask(SmsCodeCounterTask.SmsCodeCounterParam(view, untilValue))
        }

        task?.execute()
    }

    override fun processIfNeedProfileSetup() {
        // This lets a returning screen resume account setup when an earlier login ended in the
        // setup branch.
        if (CustomSharedPrefs.instance.getCustomSharedPrefs()?.getNeedSetup() == true) {
            view?.showAccountSetup()
        }
    }

    override fun smsSendingError(errorMessage: String?) {
        // Because sending failed, the recorded send, the id and the saved phone number are cleared
        // from preferences. The in-memory number and id fields are left unchanged.
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeCount(0)
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeTime(0)
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveVerificationIdForSms("")
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.savePhoneNumber("")

        view?.showError(errorMessage)
    }
}
