/*
 * Runs the SMS-code step of phone sign-in. It reads a prefix and number from the arguments, has
 * Firebase PhoneAuthProvider send a code, joins six one-character fields into that code, and signs
 * in with the resulting credential. A singleton PhoneAuthenticationVerificationPresenter holds the
 * shared state, such as the verification id saved in onCodeSent. This fragment attaches to it by a
 * unique id and implements the contract's view methods, most of which post their work with
 * runOnUiThread. Each flow ends by finishing the host activity with a result code: RESULT_OK, an
 * edit-phone action, or another-login-method.
 */
package com.renroria.authentication.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.core.authentication.PhoneAuthenticationVerificationContract
import com.core.authentication.PhoneAuthenticationVerificationPresenter
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.renroria.R
import com.renroria.authentication.utils.SMSCodeVerificationInputImplementation
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.ActivityResults
import com.renroria.base.utils.Tracker
import com.renroria.base.utils.authentification.AuthenticationUtils
import com.renroria.base.utils.views.UtilsViews
import com.renroria.profile.activities.ProfileSetupActivity
import java.util.concurrent.TimeUnit

class PhoneAuthenticationVerificationFragment : BaseFragment(),
    PhoneAuthenticationVerificationContract.View, View.OnClickListener,
    TextWatcher {

    /**
     * Status line for the phone: shows errors and resend messages, and is cleared when a code is
     * sent and when verification is done.
     */
    private var phoneValidation: TextView? = null
    private var validationText: TextView? = null
    private var validateButton: Button? = null
    private var phoneNumber: TextView? = null
    private var editIcon: ImageView? = null
    private var resendCode: TextView? = null
    private var counter: TextView? = null
    private var progress: ProgressBar? = null
    /**
     * Built from the six code fields once they are collected in initCodeInput.
     */
    private var smsCodeImplementation: SMSCodeVerificationInputImplementation? = null
    private var tryAnotherLoginMethod: TextView? = null

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_phone_authentication_verification
    }

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        // The arguments are read before any view lookup, but they are checked only after all views
        // and listeners are bound.
        val prefix = arguments?.getString("prefix")
        val phone = arguments?.getString("phone_number")

        phoneValidation = rootView?.findViewById(R.id.phone_validation)
        validationText = rootView?.findViewById(R.id.validation_text)
        validateButton = rootView?.findViewById(R.id.validate_button)
        validateButton?.setOnClickListener(this)
        phoneNumber = rootView?.findViewById(R.id.phone_number)
        phoneNumber?.setOnClickListener(this)
        editIcon = rootView?.findViewById(R.id.edit)
        editIcon?.setOnClickListener(this)
        resendCode = rootView?.findViewById(R.id.resend_code)
        resendCode?.setOnClickListener(this)
        counter = rootView?.findViewById(R.id.counter)
        progress = rootView?.findViewById(R.id.progress)
        tryAnotherLoginMethod = rootView?.findViewById(R.id.try_other_login)
        tryAnotherLoginMethod?.setOnClickListener(this)

        // Missing or empty phone data cancels the host activity before the code input exists, so
        // the presenter is never given phone details.
        if (prefix == null || phone == null || prefix.isEmpty() || phone.isEmpty()) {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
            return
        }

        if (rootView != null) {
            initCodeInput(rootView, savedInstanceState)
        }
        disableResendCode()
        updateNextButton()

        // Bundle.getInt returns 0 for a missing key, so the presenter's default request code is
        // used only when the arguments bundle itself is null.
        val requestCode = arguments?.getInt("requestCode") ?: PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION
        // This runs last, after the views, code fields and resend state are ready.
        PhoneAuthenticationVerificationPresenter.getInstance().setupPhoneDetails(prefix, phone, requestCode)
    }

    override fun attachViewToPresenter(uniqueId: String) {
        PhoneAuthenticationVerificationPresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        PhoneAuthenticationVerificationPresenter.getInstance().detachView(uniqueId)
    }

    override fun showError(errorType: Int) {
    }

    /**
     * Sets the message both in the status line and in a short toast, on the UI thread.
     */
    override fun showError(error: String?) {
        activity?.runOnUiThread {
            phoneValidation?.text = error
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showMessage(messageType: Int) {
    }

    override fun showMessage(message: String?) {
    }

    /**
     * Each loop step starts at a multiple of three, so the modulo test always passes and every
     * group, the first included, is preceded by a space. For example, "123456789" gives " 123 456
     * 789", and "1234567" gives " 123 456 7" because the last slice is cut at the string's end.
     */
    override fun showPhoneDetails(prefix: String, phoneNumber: String) {
        // Split the number into groups of three digits separated by spaces
        var groupedPhoneNumber = ""
        for (pos in 0 until phoneNumber.length step 3) {
            if (pos % 3 == 0) {
                groupedPhoneNumber += " "
            }
            if ((pos + 3) < phoneNumber.length) {
                groupedPhoneNumber += phoneNumber.subSequence(pos, pos + 3)
            } else {
                groupedPhoneNumber += phoneNumber.subSequence(pos, phoneNumber.length)
            }
        }

        this.phoneNumber?.text = getString(R.string.styled_phone_number, prefix, groupedPhoneNumber)
    }

    /**
     * Holds the six code fields in entry order, and this order is the digit order used by
     * getInsertedValidationCode. It is initialised with the instance, so it already exists when
     * init calls initCodeInput.
     */
    private var codeInput = ArrayList<EditText>()

    private fun initCodeInput(rootView: View, savedInstanceState: Bundle?) {
        // Each field gets this fragment as TextWatcher, so any edit in any field re-runs
        // updateNextButton. The nested lets only chain the lookups; the list is filled in the
        // innermost block, with the sixth field added as `it`.
        rootView.findViewById<EditText>(R.id.one_code_char).let {
            it.addTextChangedListener(this)

            rootView.findViewById<EditText>(R.id.two_code_char).let {
                it.addTextChangedListener(this)

                rootView.findViewById<EditText>(R.id.three_code_char).let {
                    it.addTextChangedListener(this)

                    rootView.findViewById<EditText>(R.id.four_code_char).let {
                        it.addTextChangedListener(this)

                        rootView.findViewById<EditText>(R.id.five_code_char).let {
                            it.addTextChangedListener(this)

                            rootView.findViewById<EditText>(R.id.six_code_char).let {
                                it.addTextChangedListener(this)

                                codeInput.add(rootView.findViewById(R.id.one_code_char))
                                codeInput.add(rootView.findViewById(R.id.two_code_char))
                                codeInput.add(rootView.findViewById(R.id.three_code_char))
                                codeInput.add(rootView.findViewById(R.id.four_code_char))
                                codeInput.add(rootView.findViewById(R.id.five_code_char))
                                codeInput.add(it)
                            }
                        }
                    }
                }
            }
        }

        smsCodeImplementation = SMSCodeVerificationInputImplementation(codeInput)
        UtilsViews.showKeyboard(activity)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Any change to any code field re-evaluates whether the validate button may be enabled.
     */
    override fun afterTextChanged(s: Editable?) {
        updateNextButton()
    }

    private fun updateNextButton() {
        activity?.runOnUiThread {
            // Guards against running after the fragment is detached, because resources and the
            // context are used below.
            if (context != null && isAdded) {
                var enabled = true

                // The button is enabled only when all six fields hold text. An empty list leaves
                // enabled true, because the loop never runs.
                for (char in codeInput) {
                    enabled = enabled && char.text.isNotEmpty()
                }

                if (enabled) {
                    validateButton?.background?.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorAccent,
                            null
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    validateButton?.background?.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.gray,
                            null
                        ), PorterDuff.Mode.SRC_IN
                    )
                }

                // The colour and the enabled state are set together, so a gray button is always a
                // disabled one.
                validateButton?.isEnabled = enabled
            }
        }
    }

    /**
     * Asks Firebase to send a code with a 60-second timeout, tied to the host activity. The result
     * arrives through verificationCallbacks. The status line is cleared first so an older error
     * does not stay visible.
     */
    override fun sendSmsCode(phoneNumber: String) {
        if (activity == null) {
            return
        }

        phoneValidation?.text = ""
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,
            60,
            TimeUnit.SECONDS,
            activity!!,
            verificationCallbacks
        )
    }

    /**
     * Resending goes through the presenter rather than calling sendSmsCode directly, so the
     * presenter decides when to resend.
     */
    private fun resendSmsCode() {
        PhoneAuthenticationVerificationPresenter.getInstance().sendSmsCode()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The presenter gets only the typed code; it calls back into validateCode with the
            // stored verification id.
            R.id.validate_button -> {
                PhoneAuthenticationVerificationPresenter.getInstance()
                    .validateCode(getInsertedValidationCode())
            }
            R.id.resend_code -> {
                resendSmsCode()
            }
            // Tapping the number or the edit icon both end the activity with the edit-phone
            // result, so the caller can return to number entry.
            R.id.phone_number, R.id.edit -> {
                activity?.setResult(ActivityResults.EDIT_PHONE_ACTION)
                activity?.finish()
            }
            R.id.try_other_login -> {
                showAnotherLoginMethod()
            }
        }
    }

    private fun showAnotherLoginMethod() {
        activity?.apply {
            setResult(ActivityResults.ANOTHER_LOGIN_METHOD)
            finish()
        }
    }

    override fun setCounter(remaining: String) {
        activity?.runOnUiThread {
            counter?.text = remaining
        }
    }

    private fun enableResendCode() {
        resendCode?.isEnabled = true
        resendCode?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
    }

    private fun disableResendCode() {
        resendCode?.isEnabled = false
        resendCode?.setTextColor(ResourcesCompat.getColor(resources, R.color.lightGray, null))
    }

    /**
     * Joins the field texts in list order. With six one-character fields, "1","2","3","4","5","6"
     * gives "123456".
     */
    private fun getInsertedValidationCode(): String {
        var value = ""

        for (char in codeInput) {
            value += char.text
        }

        return value
    }

    /**
     * Created with the instance, so sendSmsCode can pass it as soon as it is called. These
     * callbacks feed the presenter's verification id and the sign-in path.
     */
    private val verificationCallbacks =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // A credential delivered without manual entry goes straight to sign-in, skipping the
            // code fields.
            override fun onVerificationCompleted(credential: PhoneAuthCredential?) {
                processCredential(credential)
            }

            override fun onVerificationFailed(exception: FirebaseException?) {
                exception?.printStackTrace()

                // The stored id is cleared on any failure, so validateCode does nothing until a
                // new code is sent. Only invalid-number and too-many-requests errors are reported
                // to the presenter; other exceptions are just logged.
                PhoneAuthenticationVerificationPresenter.getInstance().setVerificationId(null)

                if (exception != null) {
                    if (exception is FirebaseAuthInvalidCredentialsException) {
                        PhoneAuthenticationVerificationPresenter.getInstance()
                            .smsSendingError(getString(R.string.phone_number_invalid))
                    } else if (exception is FirebaseTooManyRequestsException) {
                        PhoneAuthenticationVerificationPresenter
                            .getInstance()
                            .smsSendingError(getString(R.string.too_many_requests_for_sms))
                    }
                }
            }

            override fun onCodeSent(
                verificationId: String?,
                token: PhoneAuthProvider.ForceResendingToken?
            ) {
                super.onCodeSent(verificationId, token)

                // The saved id is what validateCode later pairs with the typed code.
                PhoneAuthenticationVerificationPresenter.getInstance()
                    .setVerificationId(verificationId)
                updateNextButton()
            }
        }

    /**
     * A null id makes this a no-op. If getCredential throws, the exception is logged and
     * processCredential(null) shows the wrong-code toast. The tracking event fires as soon as the
     * asynchronous sign-in has been started.
     */
    override fun validateCode(verificationId: String?, smsCode: String) {
        if (verificationId != null) {
            try {
                val credential = PhoneAuthProvider.getCredential(verificationId, smsCode)
                processCredential(credential)
                Tracker.trackEvent("validate_phone_with_code")
            } catch (ex: Exception) {
                ex.printStackTrace()
                processCredential(null)
            }
        }
    }

    /**
     * A non-null credential starts an asynchronous Firebase sign-in. On success, the signed-in
     * user's phone number, possibly null, goes to the presenter. On failure, or with a null
     * credential, a wrong-code toast is shown, but only while a context exists.
     */
    private fun processCredential(credential: PhoneAuthCredential?) {
        if (credential != null) {
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Tracker.trackEvent("phone_validate_successful")

                        PhoneAuthenticationVerificationPresenter.getInstance().processPhoneNumberLogin(task.result?.user?.phoneNumber)
                    } else {
                        if (context != null) {
                            Toast.makeText(
                                context,
                                getString(R.string.sms_code_wrong_validation),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
        } else {
            if (context != null) {
                Toast.makeText(context, getString(R.string.sms_code_wrong_validation), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens profile setup with request code 108, which onActivityResult matches.
     */
    override fun showAccountSetup() {
        activity?.runOnUiThread {
            val intent = Intent(context, ProfileSetupActivity::class.java)
            startActivityForResult(intent, 108)
        }
    }

    /**
     * A successful login renews the token and finishes with RESULT_OK; a failed one shows its
     * message and gives the code fields back, as validationFailed does.
     */
    override fun loginResult(loginSuccess: Boolean, message: String?) {
        if (!loginSuccess) {
            validationFailed(message)
            return
        }
        activity?.runOnUiThread {
            activity?.apply {
                // Token renewal, setting the result and finishing all run on the UI thread, even
                // when the presenter calls from another thread.
                AuthenticationUtils.renewToken(context)

                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * The presenter's message is used when it has text; otherwise a generic failure string is
     * shown. The spinner is hidden and the code fields are shown again, which undoes loginLoading.
     */
    override fun validationFailed(message: String?) {
        activity?.runOnUiThread {
            if (message.isNullOrEmpty()) {
                Toast.makeText(
                    context,
                    getString(R.string.phone_validation_failed),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }

            progress?.visibility = View.GONE
            validateButton?.visibility = View.GONE

            // Each code field is assumed to sit directly inside a FrameLayout, and the cast throws
            // if it does not.
            for (char in codeInput) {
                (char.parent as FrameLayout).visibility = View.VISIBLE
            }
            validateButton?.visibility = View.VISIBLE
        }
    }

    override fun invalidPhone(message: String?) {
        activity?.runOnUiThread {
            phoneValidation?.text = message
        }
    }

    /**
     * Hides the button and the code fields while sign-in runs, leaving only the progress bar
     * visible.
     */
    override fun loginLoading() {
        activity?.runOnUiThread {
            progress?.visibility = View.VISIBLE
            validateButton?.visibility = View.GONE

            for (char in codeInput) {
                (char.parent as FrameLayout).visibility = View.GONE
            }
        }
    }

    /**
     * For profile setup (108), RESULT_OK ends the flow with RESULT_OK. Any other result hands
     * control back to the presenter to decide whether setup is still needed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            108 -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity?.apply {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                } else {
                    PhoneAuthenticationVerificationPresenter.getInstance().processIfNeedProfileSetup()
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clears the status line, confirms with a toast and finishes with RESULT_OK, all on the UI
     * thread.
     */
    override fun doneVerification() {
        activity?.runOnUiThread {
            activity?.apply {
                phoneValidation?.text = ""
                Toast.makeText(
                    this,
                    getString(R.string.phone_verification_success),
                    Toast.LENGTH_SHORT
                ).show()

                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun resendSmsValidation(message: String?) {
        activity?.runOnUiThread {
            phoneValidation?.text = message
        }
    }

    /**
     * Enabled resend text uses the accent colour and disabled text uses light gray, matching the
     * state set in init.
     */
    override fun setResendCodeStatus(enable: Boolean) {
        activity?.runOnUiThread {
            if (enable) {
                enableResendCode()
            } else {
                disableResendCode()
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden option takes no layout space.
     */
    override fun updateTryAnotherLoginMethodStatus(visible: Boolean) {
        activity?.runOnUiThread {
            if (visible) {
                tryAnotherLoginMethod?.visibility = View.VISIBLE
            } else {
                tryAnotherLoginMethod?.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Identifier string for this fragment; nothing in this fragment reads it.
         */
        const val TAG = "phone_authentication_verification_fragment"
    }
}
