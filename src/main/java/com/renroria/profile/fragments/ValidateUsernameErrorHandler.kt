package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

/*
 * Handler that shows the given error message on the username input wrapper.
 */
class ValidateUsernameErrorHandler(private val fragment: ProfileFragment,
                                   private val errorMessage: String,
                                   looper: Looper): Handler(looper) {

    /**
     * Overriding dispatchMessage bypasses callbacks and handleMessage, so every message, including
     * posted Runnables, only sets the error.
     */
    override fun dispatchMessage(msg: Message?) {
        fragment.userNameInputWrapper?.error = errorMessage
    }
}
