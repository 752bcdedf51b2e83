/*
 * Drives the phone-number step of authentication: the user picks a country prefix, types a number
 * and taps next, and the PhoneAuthenticationNumberPresenter singleton answers through the view
 * methods here. init wires the clicks and seeds the presenter with a country code detected from
 * the device. The country picker and the verification screen are started for result.
 * onActivityResult then either finishes this activity with their outcome, passes a chosen prefix
 * to the presenter, or sets editPhone so that the next back press resubmits the number.
 */
package com.renroria.authentication.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.core.authentication.PhoneAuthenticationNumberContract
import com.core.authentication.PhoneAuthenticationNumberPresenter
import com.core.authentication.PhoneAuthenticationVerificationPresenter
import com.core.base.utils.ValidationTypes
import com.core.base.database.models.helpers.CountryPrefix
import com.renroria.R
import com.renroria.authentication.activities.CountriesPhoneActivity
import com.renroria.authentication.activities.PhoneAuthenticationVerificationActivity
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.ActivityResults
import com.renroria.base.utils.CountryUtils
import com.renroria.base.utils.PhoneNumberFinderUtils
import com.renroria.base.utils.Tracker

import java.io.IOException
import java.io.Serializable

class PhoneAuthenticationNumberFragment : BaseFragment(), PhoneAuthenticationNumberContract.View {
    private var prefixWrapper: LinearLayout? = null
    private var prefixCountryIcon: ImageView? = null
    private var prefixText: TextView? = null
    private var phoneInput: EditText? = null
    private var next: Button? = null
    private var phoneValidationText: TextView? = null
    /**
     * Set when a verification result asks to edit the phone; onBackPressed reads it and clears it.
     */
    private var editPhone: Boolean = false

    companion object {
        const val TAG = "phone_authentication_number_fragment"
    }

    override fun getFragmentLayout() = R.layout.fragment_phone_authentication_number

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        prefixWrapper = rootView?.findViewById(R.id.prefix_wrapper)
        // The tap only informs the presenter; the picker itself is started in
        // showCountriesPrefixesList.
        prefixWrapper?.setOnClickListener { PhoneAuthenticationNumberPresenter.getInstance().openCountriesPrefixesList() }
        prefixCountryIcon = rootView?.findViewById(R.id.prefix_country_icon)
        prefixText = rootView?.findViewById(R.id.prefix_text)
        phoneInput = rootView?.findViewById(R.id.phone_input)
        next = rootView?.findViewById(R.id.next)
        next?.setOnClickListener { openVerification() }
        phoneValidationText = rootView?.findViewById(R.id.phone_validation)

        val code = PhoneNumberFinderUtils.detectCountryCode(context)
        PhoneAuthenticationNumberPresenter.getInstance().setup(code)
    }

    override fun attachViewToPresenter(uniqueId: String) {
        PhoneAuthenticationNumberPresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        PhoneAuthenticationNumberPresenter.getInstance().detachView(uniqueId)
    }

    override fun showMessage(messageType: Int) {
    }

    override fun showError(errorType: Int) {
    }

    override fun showMessage(message: String?) {
    }

    override fun showError(error: String?) {
    }

    private fun openVerification() {
        // Sends the raw text, or null when the input view is missing; this fragment does no checks
        // of its own, and any validation message comes back through showPhoneValidationError.
        PhoneAuthenticationNumberPresenter.getInstance().openPhoneVerification(phoneInput?.text?.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // 108/110: verification screen, 109: country prefix picker; result 100 means the user went back to edit the phone
        when (requestCode) {
            // OK finishes this activity with OK as well, and cancel tells the presenter the user
            // came back. EDIT_PHONE_ACTION sets editPhone, and ANOTHER_LOGIN_METHOD is passed up
            // to the caller unchanged. Any other result code is ignored.
            PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    PhoneAuthenticationNumberPresenter.getInstance().returnFromVerification()
                } else if (resultCode == ActivityResults.EDIT_PHONE_ACTION) {
                    editPhone = true
                } else if (resultCode == ActivityResults.ANOTHER_LOGIN_METHOD) {
                    activity?.let {
                        it.setResult(ActivityResults.ANOTHER_LOGIN_METHOD)
                        it.finish()
                    }
                }
            }
            // Same request code that showCountriesPrefixesList uses; each extra may be null and is
            // handed to setPrefix as it is.
            109 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val code = intent?.extras?.getString("code")
                    val countryName = intent?.extras?.getString("country_name")
                    val prefix = intent?.extras?.getString("prefix")
                    PhoneAuthenticationNumberPresenter.getInstance().setPrefix(code, countryName, prefix)
                }
            }
            // Unlike the authentication branch, cancel and unlisted result codes do nothing here.
            PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                } else if (resultCode == ActivityResults.EDIT_PHONE_ACTION) {
                    editPhone = true
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun showCountriesPrefixesList() {
        Tracker.trackEvent("show_countries_prefixes")
        startActivityForResult(Intent(context, CountriesPhoneActivity::class.java), 109)
    }

    override fun showPrefix(prefix: CountryPrefix?) {
        // A callback after the fragment has left its activity would make getString and resources
        // fail, so it is dropped.
        if (context == null || !isAdded) {
            return
        }

        if (prefix != null) {
            prefixText?.text = prefix.prefix
            try {
                // If the lookup returns null, the previous icon stays. If the id cannot be loaded,
                // the unknown-country flag is shown. An IOException leaves the icon unchanged but
                // still raises the keyboard.
                val countryResource = CountryUtils.getCountryDrawableRes(context, prefix.code)

                if (countryResource != null) {
                    try {
                        prefixCountryIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, countryResource, null))
                    } catch (notFound: Resources.NotFoundException) {
                        notFound.printStackTrace()
                        prefixCountryIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.country_unknown, null))
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Once a prefix is set, the keyboard is raised and the phone field takes focus so the
            // number can be typed at once.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT)
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            phoneInput?.requestFocusFromTouch()
        } else {
            // A null prefix leaves the current prefix text and icon untouched and only shows a
            // toast.
            Toast.makeText(context, getString(R.string.country_prefix_selection_error), Toast.LENGTH_LONG).show()
        }
    }

    override fun showPhone(phoneNumber: String) {
        phoneInput?.setText(phoneNumber)
    }

    override fun showPhoneValidationError(error: Int?) {
        // VALID clears the message; null or any unlisted type leaves the previous text in place.
        when (error) {
            ValidationTypes.VALIDATION_PHONE_NUMBER -> phoneValidationText?.text = getString(R.string.phone_number_invalid)
            ValidationTypes.VALIDATION_PREFIX_NULL -> phoneValidationText?.text = getString(R.string.prefix_required)
            ValidationTypes.VALIDATION_NULL_OR_EMPTY -> phoneValidationText?.text = getString(R.string.input_required, getString(R.string.phone_input))
            ValidationTypes.VALID -> phoneValidationText?.text = ""
        }
    }

    override fun showPhoneVerification(phoneNumber: String, prefix: String) {
        Tracker.trackEvent("sms_validation_sent")

        val intent = Intent(context, PhoneAuthenticationVerificationActivity::class.java)
        val bundle = Bundle()
        bundle.putString("phone_number", phoneNumber)
        bundle.putString("prefix", prefix)
        intent.putExtras(bundle)
        // The request code this activity was started with selects the flow, and a missing extra
        // defaults to REQUEST_PHONE_AUTHENTICATION. Only REQUEST_CHANGE_PHONE_NUMBER starts the
        // change flow. Any other value, or a null activity, which makes requestCode null, falls
        // back to REQUEST_PHONE_AUTHENTICATION.
        val requestCode = activity?.intent?.getIntExtra("requestCode", PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION)
        intent.putExtra("requestCode", requestCode as Serializable?)
        if (requestCode == null || requestCode != PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER) {
            startActivityForResult(intent, PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION)
        } else {
            startActivityForResult(intent, PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER)
        }
    }

    override fun closeActivity() {
        activity?.finish()
    }

    // While editing the phone number, back resubmits it instead of leaving the screen
    fun onBackPressed(): Boolean {
        // editPhone is cleared before performClick so a second back press leaves normally; the
        // click runs openVerification with the current text. Returning false leaves the back press
        // to the caller.
        if (editPhone) {
            editPhone = false
            next?.performClick()
            return true
        }
        return false
    }
}
