package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.utils.ValidationTypes
import com.renroria.R

/**
 * Updates the group name error for the given validation type: 0 clears it, 1 shows the
 * "required" message. Other types change nothing.
 */
class InvalidGroupNameTypeHandler(val fragment:GroupInfoFragment,private val validationType:Int, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        when (validationType) {
            ValidationTypes.VALIDATION_CLEAR -> fragment.groupNameWrapper?.error = null
            ValidationTypes.VALIDATION_NULL_OR_EMPTY -> {
                // The required text is filled with the localized field name; with no context the
                // error is set to null, which clears it.
                fragment.groupNameWrapper?.error = fragment.context?.getString(
                        R.string.input_required, fragment.context?.getString(R.string.group_name_input))
            }
        }
    }

}
