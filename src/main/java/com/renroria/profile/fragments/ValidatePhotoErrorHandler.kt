package com.renroria.profile.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast

/*
 * Handler to show error message if image selected is not acceptable.
 */
class ValidatePhotoErrorHandler(private val fragment: ProfileFragment,
                                private val errorMessage: String,
                                looper: Looper): Handler(looper) {

    /**
     * The toast uses the fragment's context at handling time, which may be null if the fragment
     * was detached.
     */
    override fun handleMessage(msg: Message?) {
        Toast.makeText(fragment.context, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
