package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

/*
 * Handler that shows the given error message on the name input wrapper.
 */
class ValidateNameErrorHandler(private val fragment: ProfileFragment,
                               private val errorMessage: String,
                               looper: Looper): Handler(looper) {

    /**
     * The message contents are ignored, so every message posted here sets the same error; work
     * runs on the given looper's thread.
     */
    override fun handleMessage(msg: Message?) {
        fragment.nameInputWrapper?.error = errorMessage
    }
}
