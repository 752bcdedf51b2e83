/*
 * Applies one username-error update on the given looper's thread. The type is fixed at
 * construction, so every message handled by an instance takes the same branch, whatever it
 * carries.
 */
package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.utils.ValidationTypes
import com.renroria.R

/*
 * Handler that updates the username input errors for the given validation type:
 * 0 clears the errors, 1 shows the "required" message, 9 asks for changed data.
 */
class ValidateUsernameTypeHandler(private val fragment: ProfileFragment,
                                  private val type: Int,
                                  looper: Looper): Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // A type matching none of these branches leaves both errors unchanged.
        when (type) {
            ValidationTypes.VALIDATION_CLEAR -> {
                fragment.userNameInputWrapper?.error = null
                // The inner input field can hold its own error apart from the wrapper's, so both
                // are reset.
                fragment.userNameInput?.error = null
            }
            ValidationTypes.VALIDATION_NULL_OR_EMPTY -> {
                // Without a fragment context this evaluates to null, clearing the wrapper error
                // instead of showing one.
                fragment.userNameInputWrapper?.error = fragment.context?.getString(
                        R.string.input_required, fragment.context?.getString(R.string.user_name_input))
            }
            ValidationTypes.VALIDATION_CHANGE_DATA -> {
                fragment.userNameInputWrapper?.error = fragment.getString(
                        R.string.input_change_data, fragment.getString(R.string.user_name_input))
            }
        }
    }
}
