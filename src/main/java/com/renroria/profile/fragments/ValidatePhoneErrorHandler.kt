package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

/*
 * Handler that shows the given error message on the phone input wrapper.
 */
class ValidatePhoneErrorHandler(private val fragment: ProfileFragment,
                                private val errorMessage: String,
                                looper: Looper): Handler(looper) {

    /**
     * Any message, whatever its contents, shows the fixed errorMessage; null wrapper means nothing
     * is shown.
     */
    override fun handleMessage(msg: Message?) {
        fragment.phoneInputWrapper?.error = errorMessage
    }
}
