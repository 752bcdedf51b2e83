package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.utils.ValidationTypes
import com.renroria.R

/*
 * Handler that updates the phone input wrapper error for the given validation type:
 * 0 clears the error, 1 shows the "required" message.
 */
class ValidatePhoneTypeHandler(private val fragment: ProfileFragment,
                               private val type: Int,
                               looper: Looper): Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // Types other than 0 and 1 leave the error unchanged; the context lookups yield null when
        // the fragment is detached.
        when (type) {
            ValidationTypes.VALIDATION_CLEAR -> fragment.phoneInputWrapper?.error = null
            ValidationTypes.VALIDATION_NULL_OR_EMPTY -> {
                fragment.phoneInputWrapper?.error = fragment.context?.getString(
                        R.string.input_required, fragment.context?.getString(R.string.phone_input))
            }
        }
    }
}
